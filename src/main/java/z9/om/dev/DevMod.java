package z9.om.dev;

/**
 * The model of a dev.
 */
public enum DevMod {
	/**
	 * Stored by name in dev rows, so renaming a constant breaks rows already saved.
	 */
	VMS_HANWHA_WISENET_WAVE,
	VMS_DIGITAL_WATCHDOG_SPECTRUM,
	VMS_NETWORK_OPTIX
}
