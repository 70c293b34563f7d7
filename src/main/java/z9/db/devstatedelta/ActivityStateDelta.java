/*
 * Delta for one aspect's activity state; it applies to that aspect's record and logs as "<aspect>
 * activityState: old -> new".
 */
package z9.db.devstatedelta;

import z9.db.DevStateRecord;
import z9.om.dev.state.ActivityState;
import z9.om.dev.state.DevAspect;

public class ActivityStateDelta extends DevStateDelta<ActivityState> {

	public ActivityStateDelta(DevAspect aspect, ActivityState activityState) {
		super(aspect, "activityState", activityState, DevStateRecord::getActivityState, DevStateRecord::setActivityState);
	}
}
