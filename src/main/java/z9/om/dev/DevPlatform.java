package z9.om.dev;

public enum DevPlatform {
	/**
	 * The prefix includes the trailing colon.
	 */
	VIDEO_HANWHA("hanwha:");

	/** Prefix of the external ids of this platform's devs */
	public final String externalIdPrefix;

	DevPlatform(String externalIdPrefix) {
		this.externalIdPrefix = externalIdPrefix;
	}
}
