package z9.om.api;

import z9.om.dev.DevMod;

/**
 * A kind of dev that a user can create from a template.
 */
public enum DevCreationTemplateType {
	VMS_HANWHA_WISENET_WAVE(DevMod.VMS_HANWHA_WISENET_WAVE),
	VMS_DIGITAL_WATCHDOG_SPECTRUM(DevMod.VMS_DIGITAL_WATCHDOG_SPECTRUM);

	/** The model of the dev made from this template */
	public final DevMod devMod;

	/**
	 * Each template fixes the DevMod of the dev it creates. VMS_NETWORK_OPTIX has no template.
	 */
	DevCreationTemplateType(DevMod devMod) {
		this.devMod = devMod;
	}
}
