package z9.platform;

/**
 * Holds the description of one platform; loaded by its class name.
 */
public interface DevPlatformInfoHolder {

	/**
	 * Implementations are found by class name, so renaming one breaks that lookup.
	 */
	DevPlatformInfo getInstance();
}
