package z9.drivers.video.hanwha;

import java.util.Date;

import z9.obfuscation.NoObfuscate;
import z9.obfuscation.NoObfuscateReason;
import z9.om.api.DevCreationTemplateType;
import z9.om.dev.DevPlatform;
import z9.om.dev.types.VMS;
import z9.om.dev.types.VMSCommType;
import z9.om.dev.types.VMSConfig;

/**
 * What a user gives to create a VMS of this platform.
 */
@NoObfuscate(reason=NoObfuscateReason.REFLECTION)
public class DevCreationTemplateData_VMS_HANWHA_WISENET_WAVE {

	public String name;
	public String address;
	public Integer port;
	public VMSCommType commType;
	public String username;
	public String password;

	/**
	 * Makes the VMS from the data; registered for each template type it serves, created by class.
	 */
	@NoObfuscate(reason=NoObfuscateReason.REFLECTION)
	public static class Factory {

		/**
		 * Only devMod is taken from templateType, and the platform is always VIDEO_HANWHA. The VMS
		 * starts enabled at version 0, so a driver of that platform picks it up on its next round.
		 */
		public VMS create(DevCreationTemplateType templateType, DevCreationTemplateData_VMS_HANWHA_WISENET_WAVE data) {
			VMS vms = new VMS();
			// A single Date, so created equals lastModified.
			Date now = new Date();
			vms.setCreated(now);
			vms.setLastModified(now);
			vms.setVersion(0);
			vms.setEnabled(true);
			vms.setName(data.name);
			vms.setAddress(data.address);
			vms.setPort(data.port);
			vms.setDevPlatform(DevPlatform.VIDEO_HANWHA);
			vms.setDevMod(templateType.devMod);
			VMSConfig vmsConfig = vms.getVMSConfig();
			vmsConfig.setCommType(data.commType);
			vmsConfig.setUsername(data.username);
			vmsConfig.setPassword(data.password);
			return vms;
		}
	}
}
