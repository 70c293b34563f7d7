/*
 * Video driver settings: the interval VideoDriverBase sleeps between poll rounds, and the Hanwha
 * driver's own settings.
 */
package z9.config.video;

public class VideoDriverConfigs {

	/** Time between two polls of a VMS */
	public final long pollIntervalMillis;

	public final HanwhaDriverConfig hanwhaDriverConfig;

	public VideoDriverConfigs(long pollIntervalMillis, HanwhaDriverConfig hanwhaDriverConfig) {
		this.pollIntervalMillis = pollIntervalMillis;
		this.hanwhaDriverConfig = hanwhaDriverConfig;
	}
}
