package z9.validation;

/**
 * Whether validation runs with no user to ask, as when a driver changes the database.
 */
public final class HeadlessValidationMgr {

	/**
	 * Volatile, so a change made on one thread is seen by others.
	 */
	private static volatile boolean headless;

	private HeadlessValidationMgr() {
	}

	public static void setHeadless(boolean headless) {
		HeadlessValidationMgr.headless = headless;
	}
}
