/*
 * Builds one platform description in the static initializer and hands it out through getInstance.
 * The description lists the VMS and camera device types and the single VMS resync action. It also
 * holds the event codes below, an authenticator class named only by string, and two creation
 * template types sharing one factory.
 */
package z9.platform.video;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Set;

import z9.drivers.video.hanwha.DevCreationTemplateData_VMS_HANWHA_WISENET_WAVE;
import z9.obfuscation.NoObfuscate;
import z9.obfuscation.NoObfuscateReason;
import z9.om.api.DevCreationTemplateType;
import z9.om.dev.DevPlatform;
import z9.om.dev.DevSubType;
import z9.om.dev.DevType;
import z9.om.dev.actions.DevActionType;
import z9.om.evt.EvtCode;
import z9.om.evt.EvtSubCode;
import z9.platform.DevActionCapabilities;
import z9.platform.DevPlatformInfo;
import z9.platform.DevPlatformInfoBuilder;
import z9.platform.DevPlatformInfoHolder;
import z9.platform.VideoCapabilities;

@NoObfuscate(reason= NoObfuscateReason.REFLECTION)
public final class VideoHanwhaDevPlatformInfoHolder implements DevPlatformInfoHolder {

    private static final Set<EvtCode> EVT_CODES;

    /**
     * Empty, since the platform reports no event sub-codes, but the builder still gets a non-null
     * set.
     */
    private static final Set<EvtSubCode> EVT_SUB_CODES = EnumSet.noneOf(EvtSubCode.class);

    private static final DevPlatformInfo INSTANCE;

    static {
        // Must be assigned before INSTANCE is built, because the builder reads it; reversing the
        // two would pass null.
        EVT_CODES = EnumSet.of(
                EvtCode.VMS_ONLINE,
                EvtCode.VMS_OFFLINE,
                EvtCode.CAMERA_ONLINE,
                EvtCode.CAMERA_OFFLINE,
                EvtCode.VMD_ACTIVE,
                EvtCode.VIDEO_MOVIE_START,
                EvtCode.VIDEO_MOVIE_END);
        // The nested add calls start from an empty HashMap and register the inner template type
        // first, then the outer one, both with the same factory class.
        INSTANCE = new DevPlatformInfoBuilder(
                DevPlatform.VIDEO_HANWHA,
                new DevType[] { DevType.VMS, DevType.CAMERA },
                new DevSubType[0],
                new DevActionCapabilities(new DevActionType[] {
                        DevActionType.VMS_RESYNC
                }),
                EVT_CODES,
                EVT_SUB_CODES,
                new VideoCapabilities("z9.drivers.video.hanwha.HanwhaCrossAuthenticator"),
                DevPlatformInfo.add(
                        DevCreationTemplateType.VMS_HANWHA_WISENET_WAVE,
                        DevCreationTemplateData_VMS_HANWHA_WISENET_WAVE.Factory.class,
                        DevPlatformInfo.add(
                                DevCreationTemplateType.VMS_DIGITAL_WATCHDOG_SPECTRUM,
                                DevCreationTemplateData_VMS_HANWHA_WISENET_WAVE.Factory.class,
                                new HashMap<>()))
                ).build();
    }

    @Override
    public DevPlatformInfo getInstance() {
        // Every call returns the same object built once at class load.
        return INSTANCE;
    }

}
