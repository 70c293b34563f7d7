package z9.platform;

import z9.om.dev.actions.DevActionType;

/**
 * The actions a platform's devs can carry out.
 */
public class DevActionCapabilities {

	private final DevActionType[] devActionTypes;

	public DevActionCapabilities(DevActionType[] devActionTypes) {
		// Keeps the caller's array itself, so later changes to that array show here.
		this.devActionTypes = devActionTypes;
	}
}
