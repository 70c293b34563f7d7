package z9.platform;

/**
 * What a video platform supports.
 */
public class VideoCapabilities {

	/** Class name of the platform's VideoCrossAuthenticator */
	private final String crossAuthenticatorClassName;

	/**
	 * A fully qualified name, as Class.getName() gives it.
	 */
	public VideoCapabilities(String crossAuthenticatorClassName) {
		this.crossAuthenticatorClassName = crossAuthenticatorClassName;
	}

	public String getCrossAuthenticatorClassName() {
		return crossAuthenticatorClassName;
	}
}
