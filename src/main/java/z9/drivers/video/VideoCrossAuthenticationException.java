package z9.drivers.video;

/**
 * A VMS refused, or could not be asked for, a cross-authentication.
 */
public class VideoCrossAuthenticationException extends Exception {

	private static final long serialVersionUID = 1L;

	public VideoCrossAuthenticationException() {
		super();
	}

	/**
	 * For live-url, this message is what Z9Daemon prints to stderr.
	 */
	public VideoCrossAuthenticationException(String message) {
		super(message);
	}
}
