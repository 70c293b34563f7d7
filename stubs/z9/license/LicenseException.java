package z9.license;

/**
 * Stand-in: the licence service is not part of this project. Thrown when a licence refuses.
 */
public class LicenseException extends Exception {

	private static final long serialVersionUID = 1L;

	public LicenseException(String message) {
		super(message);
	}
}
