/*
 * Fills a DevPlatformInfo once, in the constructor, and build hands back that same instance on
 * every call, so each builder yields exactly one shared info.
 */
package z9.platform;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import z9.om.api.DevCreationTemplateType;
import z9.om.dev.DevPlatform;
import z9.om.dev.DevSubType;
import z9.om.dev.DevType;
import z9.om.evt.EvtCode;
import z9.om.evt.EvtSubCode;

public class DevPlatformInfoBuilder {

	private final DevPlatformInfo devPlatformInfo;

	public DevPlatformInfoBuilder(DevPlatform devPlatform, DevType[] devTypes, DevSubType[] devSubTypes,
			DevActionCapabilities devActionCapabilities, Set<EvtCode> evtCodes, Set<EvtSubCode> evtSubCodes,
			VideoCapabilities videoCapabilities, Map<DevCreationTemplateType, Class<?>> devCreationTemplateFactories) {
		// The arrays are cloned and the map is copied, so the caller's later changes to them do
		// not show. The two sets are only wrapped as read-only views, so changes made through the
		// caller's own sets still show. A null array, set or map throws here.
		this.devPlatformInfo = new DevPlatformInfo(devPlatform, devTypes.clone(), devSubTypes.clone(), devActionCapabilities,
			Collections.unmodifiableSet(evtCodes), Collections.unmodifiableSet(evtSubCodes), videoCapabilities,
			Collections.unmodifiableMap(new HashMap<>(devCreationTemplateFactories)));
	}

	public DevPlatformInfo build() {
		return devPlatformInfo;
	}
}
