/*
 * Delta for one aspect's raw value, kept in that aspect's record; null makes it unknown.
 */
package z9.db.devstatedelta;

import z9.db.DevStateRecord;
import z9.om.dev.state.DevAspect;

public class RawValueDelta extends DevStateDelta<Long> {

	public RawValueDelta(DevAspect aspect, Long rawValue) {
		super(aspect, "rawValue", rawValue, DevStateRecord::getRawValue, DevStateRecord::setRawValue);
	}
}
