/*
 * Delta for a dev's own comm state: the null aspect selects the dev-level record.
 */
package z9.db.devstatedelta;

import z9.db.DevStateRecord;
import z9.om.dev.state.CommState;

public class CommStateDelta extends DevStateDelta<CommState> {

	public CommStateDelta(CommState commState) {
		super(null, "commState", commState, DevStateRecord::getCommState, DevStateRecord::setCommState);
	}
}
