package z9.drivers.video.hanwha.json;

import z9.obfuscation.NoObfuscate;
import z9.obfuscation.NoObfuscateReason;

/**
 * A camera as the VMS lists it; Gson fills the fields by name.
 */
@NoObfuscate(reason=NoObfuscateReason.REFLECTION)
public class Camera {

	/**
	 * Gson leaves fields missing from the JSON null, so status, statusFlags and motionType may be
	 * null.
	 */
	public String id;
	public String name;
	public CameraStatus status;
	public CameraStatusFlags statusFlags;
	public MotionType motionType;

	@Override
	public String toString() {
		return "Camera [id=" + id + ", name=" + name + ", status=" + status +
			", statusFlags=" + statusFlags + ", motionType=" + motionType + "]";
	}
}
