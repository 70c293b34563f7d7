package z9.xml;

import z9.om.dev.types.Camera;

/**
 * A reference to a camera, as log lines name it.
 */
public class CameraRef {

	private final Integer unid;
	private final String name;
	private final String externalId;

	/**
	 * Copies the fields now, so later changes to the camera do not show in the log text.
	 */
	public CameraRef(Camera camera) {
		this.unid = camera.getUnid();
		this.name = camera.getName();
		this.externalId = camera.getExternalId();
	}

	@Override
	public String toString() {
		return "Camera [unid=" + unid + ", name=" + name + ", externalId=" + externalId + "]";
	}
}
