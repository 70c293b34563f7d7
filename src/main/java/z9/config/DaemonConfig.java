/*
 * Settings read once at start: the database's JDBC URL and the video drivers' settings.
 */
package z9.config;

import z9.config.video.VideoDriverConfigs;

public class DaemonConfig {

	public final String jdbcUrl;

	public final VideoDriverConfigs videoDriverConfigs;

	public DaemonConfig(String jdbcUrl, VideoDriverConfigs videoDriverConfigs) {
		this.jdbcUrl = jdbcUrl;
		this.videoDriverConfigs = videoDriverConfigs;
	}
}
