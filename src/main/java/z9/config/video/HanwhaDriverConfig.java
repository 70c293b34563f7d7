package z9.config.video;

/**
 * Read from video.hanwha.autoSyncCameras. A missing setting parses as false.
 */
public class HanwhaDriverConfig {

	/** Whether the driver inserts, renames and deletes cameras as the VMS lists them */
	private final boolean autoSyncCameras;

	public HanwhaDriverConfig(boolean autoSyncCameras) {
		this.autoSyncCameras = autoSyncCameras;
	}

	public boolean isAutoSyncCameras() {
		return autoSyncCameras;
	}
}
