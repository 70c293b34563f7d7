package z9.license;

/**
 * Stand-in: the licence service is not part of this project and is not rebuilt. It holds no
 * licence, so every check refuses.
 */
public final class LicenseFacade {

	private LicenseFacade() {
	}

	/**
	 * @return the licensed count of the quantifiable; never, as this stand-in always refuses
	 */
	public static Integer verify(Quantifiable quantifiable, boolean throwIfUnlicensed) throws LicenseException {
		throw new LicenseException("No licence for " + quantifiable);
	}
}
