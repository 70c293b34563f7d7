/*
 * Delta for a dev's own config state; the null aspect selects the dev-level record, logged as
 * configState.
 */
package z9.db.devstatedelta;

import z9.db.DevStateRecord;
import z9.om.dev.state.ConfigState;

public class ConfigStateDelta extends DevStateDelta<ConfigState> {

	public ConfigStateDelta(ConfigState configState) {
		super(null, "configState", configState, DevStateRecord::getConfigState, DevStateRecord::setConfigState);
	}
}
