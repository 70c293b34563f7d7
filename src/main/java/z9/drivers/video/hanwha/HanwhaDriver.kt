/*
 * Talks to a Hanwha-compatible VMS through its JSON API and, on each poll, writes the VMS
 * clock-sync state, optionally mirrors its camera list into the database, and records each known
 * camera's status. VideoDriverBase drives the lifecycle. initVMSState builds the API client and
 * stores it in vmsState.api, which doConnect, doMaintainConnect and pollDevState then cast back
 * and use. run must assign driverConfig before handing control to the base class. In pollDevState,
 * the clock report, the camera sync and the state report all share one Hibernate session and are
 * committed together at the end.
 */
package z9.drivers.video.hanwha

import java.io.Serializable
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.HashSet
import java.util.Locale
import org.apache.logging.log4j.Logger
import org.hibernate.Session
import z9.config.video.HanwhaDriverConfig
import z9.daemon.Z9DaemonGlobals
import z9.db.DbFacade
import z9.db.devstatedelta.ActivityStateDelta
import z9.db.devstatedelta.CommStateDelta
import z9.db.devstatedelta.ConfigStateDelta
import z9.db.devstatedelta.RawValueDelta
import z9.drivers.video.VideoDriverBase
import z9.drivers.video.hanwha.json.Camera
import z9.drivers.video.hanwha.json.CameraStatus
import z9.drivers.video.hanwha.json.GetTimeResponse
import z9.license.LicenseException
import z9.license.LicenseFacade
import z9.license.Quantifiable
import z9.meta.ObjectModel
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.dev.Dev
import z9.om.dev.DevMod
import z9.om.dev.DevModRestriction
import z9.om.dev.DevPlatform
import z9.om.dev.DevType
import z9.om.dev.state.ActivityState
import z9.om.dev.state.CommState
import z9.om.dev.state.ConfigState
import z9.om.dev.state.DevAspect
import z9.om.dev.types.VMS
import z9.om.dev.types.VMSCommType
import z9.util.NullSafe
import z9.util.UnobfuscatedLoggerFactory
import z9.validation.HeadlessValidationMgr
import z9.xml.CameraRef

/**
 * Video Driver for Hanwha.
 */
@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class HanwhaDriver : VideoDriverBase<HanwhaJsonApi, Any>(PLATFORM, NAME, REQUIRED_VMS_DEV_MODS, logger) {

    companion object {
        private val logger: Logger = UnobfuscatedLoggerFactory.getLogger(HanwhaDriver::class.java,
                "z9.drivers.video.hanwha",
                "HanwhaDriver")

        val PLATFORM: DevPlatform = DevPlatform.VIDEO_HANWHA
        const val NAME = "Hanwha Video Driver"
        /**
         * Handed to the VideoDriverBase constructor together with the platform and name, limiting
         * which VMS device models this driver serves.
         */
        val REQUIRED_VMS_DEV_MODS: DevModRestriction =
                DevModRestriction(
                        DevMod.VMS_HANWHA_WISENET_WAVE,
                        DevMod.VMS_DIGITAL_WATCHDOG_SPECTRUM,
                        DevMod.VMS_NETWORK_OPTIX
                )

        /**
         * Clock sync is reported as WARNING when the clock difference exceeds this value
         */
        const val CLOCK_DIFFERENCE_WARNING_THRESHOLD = 2000L
        /**
         * Rounding step of the reported clock difference raw value.
         */
        const val CLOCK_DIFFERENCE_RAW_VALUE_PRECISION = 500L

        val EXTERNAL_ID_PREFIX: String = DevPlatform.VIDEO_HANWHA.externalIdPrefix

        /**
         * Converts Hanwha's GUID id to UUID id
         * @param hanwhaId Hanwha id
         * @return UUID
         */
        @Suppress("unused") // parts of public API
        @JvmStatic
        fun fromHanwhaId(hanwhaId: String?): String? {
            // Null maps to null. Lowercasing happens only when DbFacade.AUTO_LOWERCASE_UUID is
            // set, and braces are stripped only when both are present. With the flag on, "{AB-12}"
            // becomes "ab-12"; "{AB-12" only loses its case.
            if (hanwhaId == null) {
                return null
            }
            var id: String = hanwhaId

            if (DbFacade.AUTO_LOWERCASE_UUID) {
                id = id.lowercase(Locale.ROOT)
            }
            if (id.startsWith("{") && id.endsWith("}")) {
                return id.substring(1, id.length - 1)
            }
            return id
        }

        /**
         * Converts UUID id to Hanwha's GUID id
         * @param uuid UUID
         * @return Hanwha id
         */
        @Suppress("unused") // parts of public API
        @JvmStatic
        fun toHanwhaId(uuid: String?): String? {
            // Only wraps the value in braces and does not restore case. "{AB-12}" passed through
            // fromHanwhaId with lowercasing on comes back as "{ab-12}".
            return if (uuid == null) null else "{$uuid}"
        }
    }

    /**
     * Assigned in run. Reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var driverConfig: HanwhaDriverConfig

    @Throws(Exception::class)
    override fun run(daemonGlobals: Z9DaemonGlobals, threadGroup: ThreadGroup) {
        // Must come before super.run, because pollDevState reads driverConfig and would fail if it
        // were still unset.
        driverConfig = daemonGlobals.daemonConfig.videoDriverConfigs.hanwhaDriverConfig
        super.run(daemonGlobals, threadGroup)
    }

    public override fun initVMSState(vmsState: VMSState, session: Session) {
        // A null port on the VMS record falls back to the API's default port.
        val port: Int = vmsState.vmsPort ?: HanwhaJsonApi.DEFAULT_PORT
        // Only HTTPS turns on TLS; any other or missing comm type uses plain HTTP.
        val useHttps: Boolean = when (vmsState.vmsCommType) {
            VMSCommType.HTTP -> false
            VMSCommType.HTTPS -> true
            else -> false
        }
        // Certificate validation is the API default and cannot be set per VMS here.
        val validateCert = HanwhaJsonApi.DEFAULT_VALIDATE_CERT
        val params = HanwhaJsonApi.ConnectionParams(
                vmsState.vmsAddress,
                port,
                useHttps,
                vmsState.vmsUsername,
                vmsState.vmsPassword,
                false)
        // The client is bound to its HTTP client and stored on vmsState; the other overrides read
        // it with !!, so they depend on this method having run first.
        val api = HanwhaJsonApi(params)
        val httpClient = HanwhaJsonApi.createHttpClient(useHttps, validateCert, port)
        api.bind(httpClient)
        vmsState.api = api
    }

    public override fun doConnect(vmsState: VMSState) {
        val api = vmsState.api!! as HanwhaJsonApi
        api.loginSession()
    }

    public override fun doMaintainConnect(vmsState: VMSState) {
        val api = vmsState.api!! as HanwhaJsonApi
        // getTime serves only as a keep-alive request; the reply is discarded, and any failure
        // propagates to the caller.
        api.getTime()
    }

    public override fun pollDevState(vmsState: VMSState) {
        val api = vmsState.api!! as HanwhaJsonApi
        val getTimeResponse: GetTimeResponse = api.getTime()
        // Taken right after getTime and before getDevices, so the camera request's latency does
        // not widen the measured clock difference.
        val getTimeResponseReceived = System.currentTimeMillis()

        val hanwhaCameras: List<Camera> = api.getDevices()
        if (logger.isTraceEnabled) {
            logger.trace(vmsState.logPrefix + "cameras: " + hanwhaCameras)
        }

        // One session covers all writes of this poll and is committed once at the end. The finally
        // block closes it even when a step throws; no explicit rollback is done here.
        val session = dbFacade.openSession()
        try {
            DbFacade.beginTransactionIfNotActive(session)

            // Hibernate's load returns a reference for the unid and may not query the database
            // until the entity is used.
            val vms = session.load(VMS::class.java, vmsState.vmsUnid as Serializable)

            reportClockSync(vmsState, vms, session, getTimeResponse, getTimeResponseReceived)

            // With auto-sync off, no cameras are created, renamed or deleted, and only cameras
            // already in the database receive state.
            if (driverConfig.isAutoSyncCameras) {
                syncDevs(vmsState, vms, hanwhaCameras, session)
            }
            reportDevState(vmsState, vms, hanwhaCameras, session)
            DbFacade.flushAndCommit(session)

        } finally {
            dbFacade.closeSession(session)
        }
    }

    public override fun onVMSStateRemoved(vmsState: VMSState, session: Session?) {
        // Without a DbFacade there is nothing to clear, so the method returns silently.
        val db: DbFacade = dbFacade ?: return
        // A caller-supplied session is used without committing; the caller owns that transaction.
        // Otherwise a private session is opened and committed, and its failures are logged rather
        // than thrown.
        if (session != null) {
            val vms = session.get(VMS::class.java, vmsState.vmsUnid as Serializable)
            if (vms != null) {
                db.clearDevStateRecordsWithDescendants(session, vms)
            }
        } else {
            try {
                val ownSession = db.openSession()
                try {
                    DbFacade.beginTransactionIfNotActive(ownSession)
                    val vms = ownSession.get(VMS::class.java, vmsState.vmsUnid as Serializable)
                    if (vms != null) {
                        db.clearDevStateRecordsWithDescendants(ownSession, vms)
                    }
                    DbFacade.flushAndCommit(ownSession)
                } finally {
                    db.closeSession(ownSession)
                }
            } catch (x: Exception) {
                logger.warn(vmsState.logPrefix + "onVMSStateRemoved: " + x, x)
            }
        }
    }

    private fun reportClockSync(vmsState: VMSState, vms: VMS, session: Session, getTimeResponse: GetTimeResponse, getTimeResponseReceived: Long) {
        // A reply without osTime records nothing, so the previously stored clock-sync state stays
        // as it was.
        val reply: GetTimeResponse.Reply = getTimeResponse.reply ?: return
        val osTime: Long = reply.osTime ?: return
        // A positive value means the local clock is ahead of the VMS. Request latency is included
        // in the difference.
        val clockDifferenceMillis = getTimeResponseReceived - osTime
        val clockDifferenceMillisAbs = if (clockDifferenceMillis < 0L) -clockDifferenceMillis else clockDifferenceMillis

        // The comparison is strict: a gap of exactly 2000 ms still reports INACTIVE, while 2001 ms
        // reports WARNING.
        val activityState_CLOCK_SYNC =
                if (clockDifferenceMillisAbs > CLOCK_DIFFERENCE_WARNING_THRESHOLD)
                    ActivityState.WARNING else ActivityState.INACTIVE

        // Long division truncates toward zero, so the value is cut down to a multiple of 500
        // rather than rounded to the nearest one. For example, 1749 becomes 1500, -1749 becomes
        // -1500, and 499 becomes 0.
        val clockDifferenceMillisRounded = ((clockDifferenceMillis / CLOCK_DIFFERENCE_RAW_VALUE_PRECISION) *
                CLOCK_DIFFERENCE_RAW_VALUE_PRECISION)
        if (logger.isTraceEnabled) {
            logger.trace(vmsState.logPrefix + "getTimeResponse: " + getTimeResponse)
            logger.trace(vmsState.logPrefix + "getTimeResponseReceived: " + getTimeResponseReceived)
            logger.trace(vmsState.logPrefix + "clockDifferenceMillis=" + clockDifferenceMillis +
                    " clockDifferenceMillisRounded=" + clockDifferenceMillisRounded)
            logger.trace(vmsState.logPrefix + "activityState_CLOCK_SYNC: " + activityState_CLOCK_SYNC)
        }

        dbFacade.changeDevAspectState(vmsState.logPrefix, session, vms,
                ActivityStateDelta(DevAspect.CLOCK_SYNC, activityState_CLOCK_SYNC),
                RawValueDelta(DevAspect.CLOCK_SYNC, clockDifferenceMillisRounded))
    }

    private fun syncDevs(vmsState: VMSState, vms: VMS, hanwhaCameras: List<Camera>, session: Session) {
        // Enables headless validation before any camera entity is created or changed.
        HeadlessValidationMgr.setHeadless(true)

        // Keys are the stored external ids. If two children share an id, the later one wins.
        val existingCamerasByExternalId: MutableMap<String, z9.om.dev.types.Camera> = HashMap()
        for (dev: Dev in vms.physicalChildren) {
            if (dev.externalId != null && dev.devType == DevType.CAMERA) {
                existingCamerasByExternalId.put(dev.externalId, ObjectModel.proxySafeCast(dev, z9.om.dev.types.Camera::class.java))
            }
        }
        // Counts every camera row in the table, not just this VMS's children, so the license limit
        // is checked against the global total.
        val countCameraBefore = dbFacade.rowCount(session, z9.om.dev.types.Camera::class.java).toInt()
        var countCameraAfter = countCameraBefore
        // If verify throws, the limit stays 0, and every insert below is skipped. A null or
        // negative limit means no cap on inserts.
        var maxCountCamera: Int? = 0
        try {
            maxCountCamera = LicenseFacade.verify(Quantifiable.CAMERA, true)
        } catch (x: LicenseException) {
            if (logger.isTraceEnabled) {
                logger.trace(vmsState.logPrefix + x, x)
            }
        }

        val toInsert = ArrayList<z9.om.dev.types.Camera>()
        val toUpdate = ArrayList<z9.om.dev.types.Camera>()
        val toDelete = ArrayList<z9.om.dev.types.Camera>()

        // Ids are recorded before the name check, so a camera with a blank name is neither
        // inserted nor updated, but it is also not deleted.
        val currentExternalIds: MutableSet<String> = HashSet()

        for (hanwhaCamera: Camera in hanwhaCameras) {
            if (NullSafe.isNullOrBlank(hanwhaCamera.id)) {
                logger.warn(vmsState.logPrefix + "Null/blank id, skipping: " + hanwhaCamera)
                continue
            }
            // The id is known to be non-blank here; the concatenation only turns fromHanwhaId's
            // nullable result into a String.
            val externalId: String = "" + fromHanwhaId(hanwhaCamera.id)
            currentExternalIds.add(externalId)
            if (NullSafe.isNullOrBlank(hanwhaCamera.name)) {
                logger.warn(vmsState.logPrefix + "Null/blank name, skipping: " + hanwhaCamera)
                continue
            }
            val name = hanwhaCamera.name

            val existing = existingCamerasByExternalId[externalId]
            if (existing != null) {
                // Only the name is compared and copied; no other camera attribute is kept in sync.
                if (!NullSafe.equals(existing.name, name)) {
                    logger.info(vmsState.logPrefix + "Updated camera: " + hanwhaCamera)
                    existing.setName(name)
                    toUpdate.add(existing)
                } else {
                    if (logger.isTraceEnabled) {
                        logger.trace(vmsState.logPrefix + "Existing unchanged camera: " + hanwhaCamera)
                    }
                }
            } else {
                logger.info(vmsState.logPrefix + "New camera: " + hanwhaCamera)
                val camera = z9.om.dev.types.Camera()

                val now = Date()
                camera.setCreated(now)
                camera.setLastModified(now)
                camera.setEnabled(true)
                camera.setName(name)
                // New cameras get an empty address and use the external id as their UUID as well.
                camera.setAddress("")

                camera.setExternalId(externalId)
                camera.setUuid(externalId)

                camera.setDevMod(null)
                camera.setPhysicalParent(vms)
                camera.setNode(vms.node)
                camera.setPartition(vms.partition)
                camera.setAccount(vms.account)

                camera.setDevPlatform(PLATFORM)

                DbFacade.setDevPlatformAuto(camera)

                toInsert.add(camera)
            }
        }

        // This second pass marks for deletion any stored camera whose external id did not appear
        // in this poll's camera list.
        for (dev: Dev in vms.physicalChildren) {
            if (dev.externalId != null && dev.devType == DevType.CAMERA) {
                if (!currentExternalIds.contains(dev.externalId)) {
                    if (logger.isDebugEnabled) {
                        logger.debug(vmsState.logPrefix + "Deleted camera: name=" + dev.name +
                                " uid=" + dev.externalId + " type=" + dev.externalDevModId)
                    }
                    toDelete.add(ObjectModel.proxySafeCast(dev, z9.om.dev.types.Camera::class.java))
                }
            }
        }

        // The version is bumped here before update; a null version becomes 0.
        for (c in toUpdate) {
            c.setVersion(c.version?.plus(1) ?: 0)
            session.update(c)
        }
        if (logger.isTraceEnabled) {
            logger.trace(vmsState.logPrefix + "Updated cameras: " + toUpdate.size)
        }

        // Deletions run before inserts so that freed license slots can be used by new cameras.
        // State and sync records are cleared before the entity itself is deleted.
        for (c in toDelete) {
            dbFacade.deleteDevStateRecordsWithDescendants(session, c)
            DbFacade.clearSyncStateWithDescendants(session, c)
            session.delete(c)
            countCameraAfter--
        }
        if (logger.isTraceEnabled) {
            logger.trace(vmsState.logPrefix + "Deleted cameras: " + toDelete.size)
        }
        var actuallyInserted = 0
        for (c in toInsert) {
            // Example: a limit of 10 with 9 cameras before, one deletion leaves 8, so two inserts
            // succeed and a third is skipped with a warning.
            if (maxCountCamera != null && maxCountCamera >= 0) {
                if (countCameraAfter >= maxCountCamera) {
                    logger.warn(vmsState.logPrefix + "Camera license limit of " + maxCountCamera +
                            " reached, skipping insert of " + CameraRef(c))
                    continue
                }
            }
            session.save(c)
            countCameraAfter++
            actuallyInserted++
        }
        if (logger.isTraceEnabled) {
            logger.trace(vmsState.logPrefix + "Inserted cameras: " + actuallyInserted)
        }
    }

    private fun reportDevState(vmsState: VMSState, vms: VMS, hanwhaCameras: List<Camera>, session: Session) {
        // The map is rebuilt from vms.physicalChildren. Cameras missing from the database, for
        // example those skipped by syncDevs or left out with auto-sync off, find no entry and are
        // ignored.
        val existingCamerasByExternalId: MutableMap<String, z9.om.dev.types.Camera> = HashMap()
        for (dev: Dev in vms.physicalChildren) {
            if (dev.externalId != null && dev.devType == DevType.CAMERA) {
                existingCamerasByExternalId.put(dev.externalId, ObjectModel.proxySafeCast(dev, z9.om.dev.types.Camera::class.java))
            }
        }
        for (hanwhaCamera: Camera in hanwhaCameras) {
            val externalId: String = "" + fromHanwhaId(hanwhaCamera.id)
            val camera = existingCamerasByExternalId[externalId]
            if (camera == null) {
                // unknown camera
                continue
            }
            val status: CameraStatus? = hanwhaCamera.status
            if (logger.isTraceEnabled) {
                logger.trace(vmsState.logPrefix + CameraRef(camera) + ": status=" + status)
            }
            // A null status makes no state change, so the camera keeps its last recorded state.
            if (status != null) {
                val configState: ConfigState?
                val commState: CommState?
                val movieState: ActivityState?
                when (status) {
                    CameraStatus.OFFLINE -> {
                        configState = ConfigState.ENABLED
                        commState = CommState.OFFLINE
                        movieState = null
                    }
                    CameraStatus.ONLINE -> {
                        configState = ConfigState.ENABLED
                        commState = CommState.ONLINE
                        movieState = ActivityState.INACTIVE
                    }
                    CameraStatus.RECORDING -> {
                        configState = ConfigState.ENABLED
                        commState = CommState.ONLINE
                        movieState = ActivityState.ACTIVE
                    }
                    CameraStatus.UNAUTHORIZED -> {
                        configState = ConfigState.DISABLED
                        commState = null
                        movieState = null
                    }
                    else -> {
                        configState = null
                        commState = null
                        movieState = null
                    }
                }
                // All three deltas for a camera are passed in one call within the poll's shared
                // transaction.
                dbFacade.changeDevAspectState(vmsState.logPrefix, session, camera,
                        CommStateDelta(commState),
                        ConfigStateDelta(configState),
                        ActivityStateDelta(DevAspect.MOVIE, movieState))
            }
        }
    }
}
