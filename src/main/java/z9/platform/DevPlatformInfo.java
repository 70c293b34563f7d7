package z9.platform;

import java.util.Map;
import java.util.Set;

import z9.om.api.DevCreationTemplateType;
import z9.om.dev.DevPlatform;
import z9.om.dev.DevSubType;
import z9.om.dev.DevType;
import z9.om.evt.EvtCode;
import z9.om.evt.EvtSubCode;

/**
 * What a platform supports, and the factories of the devs its templates create.
 */
public class DevPlatformInfo {

	private final DevPlatform devPlatform;
	private final DevType[] devTypes;
	private final DevSubType[] devSubTypes;
	private final DevActionCapabilities devActionCapabilities;
	private final Set<EvtCode> evtCodes;
	private final Set<EvtSubCode> evtSubCodes;
	private final VideoCapabilities videoCapabilities;
	private final Map<DevCreationTemplateType, Class<?>> devCreationTemplateFactories;

	/**
	 * Package-private: DevPlatformInfoBuilder builds it, copying the arrays and map and wrapping
	 * the sets read-only.
	 */
	DevPlatformInfo(DevPlatform devPlatform, DevType[] devTypes, DevSubType[] devSubTypes,
			DevActionCapabilities devActionCapabilities, Set<EvtCode> evtCodes, Set<EvtSubCode> evtSubCodes,
			VideoCapabilities videoCapabilities, Map<DevCreationTemplateType, Class<?>> devCreationTemplateFactories) {
		this.devPlatform = devPlatform;
		this.devTypes = devTypes;
		this.devSubTypes = devSubTypes;
		this.devActionCapabilities = devActionCapabilities;
		this.evtCodes = evtCodes;
		this.evtSubCodes = evtSubCodes;
		this.videoCapabilities = videoCapabilities;
		this.devCreationTemplateFactories = devCreationTemplateFactories;
	}

	/**
	 * Puts the factory class of a creation template type into the map.
	 * @return the map
	 */
	public static Map<DevCreationTemplateType, Class<?>> add(
			DevCreationTemplateType templateType, Class<?> factoryClass, Map<DevCreationTemplateType, Class<?>> map) {
		// Changes the given map and returns it, so calls can nest, as in add(a, A, add(b, B, new
		// HashMap<>())). Adding a type again replaces its earlier factory.
		map.put(templateType, factoryClass);
		return map;
	}

	public DevPlatform getDevPlatform() {
		return devPlatform;
	}

	public VideoCapabilities getVideoCapabilities() {
		return videoCapabilities;
	}

	/**
	 * @return the factory class of the template type, or null when the platform lacks it
	 */
	public Class<?> getDevCreationTemplateFactory(DevCreationTemplateType templateType) {
		return devCreationTemplateFactories.get(templateType);
	}
}
