/*
 * Runs an embedded Javalin server that imitates a video management system's HTTP API. It answers
 * from a shared model holding the camera list, issued session tokens and tickets, and a poll
 * counter. start() builds the server, adds an HTTPS connector when a port is configured, registers
 * every route and binds; stop() shuts it down. Most handlers first call checkAuth, which accepts a
 * ticket, an auth query parameter, a bearer session token or Basic credentials, while the v3 login
 * and ticket routes create the tokens later calls present. Camera lookups copy or search the list
 * while holding the list's own monitor.
 */
@file:JvmName("HanwhaApiSimKt")

package z9.drivers.video.hanwha.api_sim

import com.google.gson.Gson
import com.google.gson.GsonBuilder

import io.javalin.Javalin
import io.javalin.apibuilder.ApiBuilder.delete
import io.javalin.apibuilder.ApiBuilder.get
import io.javalin.apibuilder.ApiBuilder.post
import io.javalin.http.Context

import java.io.IOException
import java.security.KeyStore
import java.util.Base64
import java.util.UUID

import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.eclipse.jetty.server.HttpConfiguration
import org.eclipse.jetty.server.HttpConnectionFactory
import org.eclipse.jetty.server.SecureRequestCustomizer
import org.eclipse.jetty.server.ServerConnector
import org.eclipse.jetty.server.SslConnectionFactory
import org.eclipse.jetty.util.ssl.SslContextFactory

/**
 * Top-level and internal, so other code in the same module logs through this same logger.
 */
internal val logger: Logger = LogManager.getLogger(HanwhaApiSim::class.java)

/**
 * Owns the server lifecycle; model is a public property, so whoever holds the simulator reaches
 * the same object the handlers read and mutate.
 */
class HanwhaApiSim(
    private val config: HanwhaApiSimConfig,
    val model: HanwhaApiSimModel
) {
    // Null until start() assigns it, which lets stop() do nothing when the server was never
    // started.
    private var javalin: Javalin? = null

    fun start() {
        logger.info("Starting Hanwha API simulator on HTTP port ${config.listenPort}" +
            if (config.httpsListenPort > 0) " and HTTPS port ${config.httpsListenPort}" else "")

        // All configuration happens inside this block; the server is only bound later by the start
        // call below.
        javalin = Javalin.create { cfg ->
            cfg.startup.showJavalinBanner = false

            // Allow cross-origin requests from any host
            cfg.bundledPlugins.enableCors { cors ->
                cors.addRule { rule ->
                    rule.anyHost()
                }
            }

            // Add HTTPS connector when configured
            if (config.httpsListenPort > 0) {
                // Changes the Jetty server before Javalin binds, so both connectors exist once the
                // server starts.
                cfg.jetty.modifyServer { server ->
                    // Javalin adds its HTTP connector only to a server with none, so add it here too
                    val httpConnector = ServerConnector(server, HttpConnectionFactory(HttpConfiguration()))
                    httpConnector.port = config.listenPort
                    server.addConnector(httpConnector)

                    val sslContextFactory = SslContextFactory.Server()
                    val ks = KeyStore.getInstance("JKS")
                    // A missing keystore resource throws here and aborts startup instead of
                    // running without HTTPS.
                    val resourceStream = HanwhaApiSim::class.java.classLoader.getResourceAsStream("hanwha-sim-keystore.jks")
                        ?: throw IllegalArgumentException("hanwha-sim-keystore.jks not found on classpath")
                    // use closes the resource stream even when loading the keystore throws.
                    resourceStream.use { ks.load(it, "password".toCharArray()) }
                    sslContextFactory.keyStore = ks
                    sslContextFactory.keyStorePassword = "password"

                    val httpConfig = HttpConfiguration()
                    httpConfig.secureScheme = "https"
                    httpConfig.securePort = config.httpsListenPort
                    // The customizer marks requests arriving on this connector as secure, so their
                    // scheme reports https.
                    httpConfig.addCustomizer(SecureRequestCustomizer().apply {
                        // Accept any SNI hostname, even one that doesn't match the certificate
                        isSniHostCheck = false
                    })

                    // The SSL factory passes decrypted bytes to its next protocol, "http/1.1",
                    // which is the HttpConnectionFactory listed after it.
                    val sslConnector = ServerConnector(
                        server,
                        SslConnectionFactory(sslContextFactory, "http/1.1"),
                        HttpConnectionFactory(httpConfig)
                    )
                    sslConnector.port = config.httpsListenPort
                    server.addConnector(sslConnector)
                }
            }

            // Handlers run on the request's worker thread; the media routes keep that thread busy
            // for the whole stream.
            cfg.routes.apiBuilder {
                get("/api/getTime") { ctx -> handleGetTime(ctx) }
                get("/ec2/getCamerasEx") { ctx -> handleGetCamerasEx(ctx) }
                get("/ec2/getStatusList") { ctx -> handleGetStatusList(ctx) }
                get("/ec2/recordedTimePeriods") { ctx -> handleRecordedTimePeriods(ctx) }
                get("/api/getNonce") { ctx -> handleGetNonce(ctx) }
                get("/ec2/cameraThumbnail") { ctx -> handleCameraThumbnail(ctx) }
                // Simulated MJPEG media stream
                get("/media/{cameraId}.mpjpeg") { ctx -> handleMediaMjpeg(ctx) }

                // The .mp4 and .webm endpoints serve the same multipart MJPEG stream
                get("/media/{cameraId}.mp4") { ctx -> handleMediaMjpeg(ctx) }
                get("/media/{cameraId}.webm") { ctx -> handleMediaMjpeg(ctx) }

                // Hanwha VMS REST API v3
                post("/rest/v3/login/sessions") { ctx -> handleV3Login(ctx) }
                // Needs a session token from the login route, so the order is login, then ticket,
                // then passing the ticket as _ticket on later calls.
                post("/rest/v3/login/tickets") { ctx -> handleV3GetTicket(ctx) }
                get("/rest/v3/devices") { ctx -> handleV3GetDevices(ctx) }
                // Requires no auth; whatever token appears in the path is removed.
                delete("/rest/v3/login/sessions/{token}") { ctx -> handleV3Logout(ctx) }
            }
        }

        // Passing listenPort keeps the HTTP port the same whether Javalin or the modifyServer
        // block created the HTTP connector.
        javalin!!.start(config.listenPort)
        logger.info("Hanwha API simulator started on http://localhost:${config.listenPort}" +
            if (config.httpsListenPort > 0) " (and https://localhost:${config.httpsListenPort})" else "")
    }

    fun stop() {
        logger.info("Stopping Hanwha API simulator")
        // The safe call makes this a no-op when start() never ran.
        javalin?.stop()
    }

    // ========================================================================
    // Handlers
    // ========================================================================

    private fun handleGetTime(ctx: Context) {
        // checkAuth writes the 401 itself, so the handler only has to return.
        if (!checkAuth(ctx)) return
        // osTime and vmsTime come from this one reading, sent as decimal epoch-millisecond
        // strings.
        val now = System.currentTimeMillis()
        ctx.status(200).json(
            mapOf(
                "error" to "0",
                "errorString" to "",
                "reply" to mapOf(
                    "osTime" to now.toString(),
                    "realm" to "VMS",
                    "timeZoneId" to "UTC",
                    "timeZoneOffset" to "0",
                    "vmsTime" to now.toString()
                )
            )
        )
    }

    private fun handleGetCamerasEx(ctx: Context) {
        if (!checkAuth(ctx)) return
        // Counts each camera-list request that passes auth, from either this endpoint or the v3
        // devices endpoint.
        model.pollCount++
        val cameras = synchronized(model.cameras) { model.cameras.toList() }
        // Serializes the snapshot copied under the lock, so building JSON does not hold the lock.
        ctx.status(200).json(cameras.map { cam -> cam.toJson() })
    }

    private fun handleGetStatusList(ctx: Context) {
        if (!checkAuth(ctx)) return
        // A missing id becomes "", wrapped to "{}", which matches no camera and yields
        // "NotDefined".
        val rawId = ctx.queryParam("id") ?: ""
        // Accept the id with or without braces; model ids carry braces
        val withBraces = if (rawId.startsWith("{")) rawId else "{$rawId}"
        val camera = synchronized(model.cameras) {
            model.cameras.firstOrNull { it.id == withBraces }
        }
        // Unknown ids still get 200, reported with status "NotDefined".
        val status = camera?.status ?: "NotDefined"
        // Replies with a bare JSON array
        ctx.status(200).contentType("application/json").json(listOf(mapOf("status" to status)))
    }

    private fun handleRecordedTimePeriods(ctx: Context) {
        if (!checkAuth(ctx)) return
        // A missing or non-numeric startTime counts as 0.
        val startTime = ctx.queryParam("startTime")?.toLongOrNull() ?: 0L
        // e.g. startTime=1000 with no endTime gives endTime 61000 and durationMs 60000; an endTime
        // before startTime gives a negative duration.
        val endTime = ctx.queryParam("endTime")?.toLongOrNull() ?: (startTime + 60000L)
        // The reply always holds exactly one period spanning the requested range.
        ctx.status(200).contentType("application/json").json(mapOf(
            "error" to "0",
            "errorString" to "",
            "reply" to listOf(mapOf(
                "startTimeMs" to startTime,
                "durationMs" to (endTime - startTime)
            ))
        ))
    }

    /**
     * Returns a random 16-character hex nonce with realm "VMS".
     * No authorization is required and the nonce is not checked afterwards.
     */
    private fun handleGetNonce(ctx: Context) {
        // A random UUID has 32 hex digits once its dashes are removed; the first 16 become the
        // nonce.
        val nonce = UUID.randomUUID().toString().replace("-", "").substring(0, 16)
        ctx.status(200).json(mapOf(
            "error" to "0",
            "errorString" to "",
            "reply" to mapOf("nonce" to nonce, "realm" to "VMS")
        ))
    }

    private fun handleCameraThumbnail(ctx: Context) {
        if (!checkAuth(ctx)) return
        // The thumbnail takes the camera id from a query parameter, unlike the media routes, which
        // use the path.
        val cameraIdParam = ctx.queryParam("cameraId")
        if (cameraIdParam == null) {
            ctx.status(400).json(mapOf("error" to "1", "errorString" to "missing cameraId"))
            return
        }
        // Uses the same brace-optional lookup as the media handler.
        val cameraName = lookupCameraName(cameraIdParam)
        if (cameraName == null) {
            ctx.status(404).json(mapOf("error" to "1", "errorString" to "unknown cameraId"))
            return
        }
        // Renders one frame stamped with the current time and labelled STILL.
        val jpeg = HanwhaFrameRenderer.renderJpeg(System.currentTimeMillis(), cameraName, "STILL")
        ctx.status(200)
        ctx.contentType("image/jpeg")
        // no-store keeps clients from reusing a cached image, so each request shows a freshly
        // rendered frame.
        ctx.header("Cache-Control", "no-store")
        ctx.result(jpeg)
    }

    /**
     * Simulated multipart MJPEG media stream for /media/{cameraId}.
     *
     * Behaviour:
     * - LIVE (no `pos` query param): frames are stamped with the current wall-clock time.
     * - RECORDED: when `pos` is present, treats the value as epoch ms and stamps frames
     *   starting at `pos`, advancing at real-time rate.
     *
     * One frame is sent every 200 ms until the client disconnects or 600 frames have been sent.
     */
    private fun handleMediaMjpeg(ctx: Context) {
        // Auth is checked before anything is written, so a rejected request gets an ordinary JSON
        // 401.
        if (!checkAuth(ctx)) return
        val cameraIdParam = ctx.pathParam("cameraId")
        val cameraName = lookupCameraName(cameraIdParam)
        if (cameraName == null) {
            ctx.status(404).json(mapOf("error" to "1", "errorString" to "unknown cameraId"))
            return
        }
        // A non-numeric pos is treated as absent, which selects LIVE mode.
        val recordedStartMs = ctx.queryParam("pos")?.toLongOrNull()
        val mode = if (recordedStartMs != null) "RECORDED" else "LIVE"
        val boundary = "z9simframe"
        // Status and headers must be set before the output stream is written, because flushing the
        // first part commits the response.
        ctx.status(200)
        ctx.contentType("multipart/x-mixed-replace; boundary=$boundary")
        ctx.header("Cache-Control", "no-store")
        // Disable HTTP keep-alive so every request uses a fresh connection
        ctx.header("Connection", "close")
        // Debug header telling which path served the stream (RECORDED or LIVE)
        ctx.header("X-Sim-Mode", mode)
        if (recordedStartMs != null) {
            ctx.header("X-Sim-Pos", recordedStartMs.toString())
        }

        val out = ctx.outputStream()
        val frameIntervalMs = 200L
        // 600 frames at 200 ms each make a stream last about 120 seconds, plus rendering time.
        val maxFrames = 600
        val streamStart = System.currentTimeMillis()

        try {
            for (i in 0 until maxFrames) {
                // e.g. with pos=1000000, a frame built 400 ms after streamStart gets 1000400;
                // reading the clock rather than using i*200 absorbs sleep overshoot and render
                // time.
                val frameTimeMs = if (recordedStartMs != null) {
                    // First frame equals the requested `pos`, later frames advance
                    // by wall-clock time elapsed since the stream started.
                    recordedStartMs + (System.currentTimeMillis() - streamStart)
                } else {
                    System.currentTimeMillis()
                }
                val jpeg = HanwhaFrameRenderer.renderJpeg(frameTimeMs, cameraName, mode)
                // Each part is a boundary line, its own headers with the exact JPEG length, a
                // blank line, the JPEG bytes and a trailing CRLF.
                val partHeader = ("--$boundary\r\nContent-Type: image/jpeg\r\n" +
                    "Content-Length: ${jpeg.size}\r\n\r\n")
                    .toByteArray(Charsets.US_ASCII)
                out.write(partHeader)
                out.write(jpeg)
                out.write("\r\n".toByteArray(Charsets.US_ASCII))
                // Flushing every frame lets the client display each image as it is produced
                // instead of waiting for a buffer to fill.
                out.flush()
                Thread.sleep(frameIntervalMs)
            }
            // Closing boundary
            out.write("--$boundary--\r\n".toByteArray(Charsets.US_ASCII))
            // The closing boundary is reached only after all 600 frames; a disconnect jumps to the
            // IOException handler and skips it.
            out.flush()
        } catch (e: IOException) {
            // Client disconnected. Silent.
        } catch (e: InterruptedException) {
            // Sleep clears the interrupt flag when it throws, so it is set again for code further
            // up this thread.
            Thread.currentThread().interrupt()
        }
    }

    /** Returns the name of the camera with the given id (braces optional), or null if unknown. */
    private fun lookupCameraName(rawId: String): String? {
        // Uses the same brace rule as the status-list handler.
        val withBraces = if (rawId.startsWith("{")) rawId else "{$rawId}"
        synchronized(model.cameras) {
            // Returning inside synchronized releases the lock; if ids repeat, the first matching
            // camera wins.
            return model.cameras.firstOrNull { it.id == withBraces }?.name
        }
    }

    // ========================================================================
    // Hanwha VMS REST API v3 handlers
    // ========================================================================

    @Suppress("UNCHECKED_CAST")
    private fun handleV3Login(ctx: Context) {
        val body = ctx.body()
        // An empty body parses to null, so every field is null and the request gets 401.
        val parsed = gson.fromJson(body, Map::class.java) as? Map<String, Any?>
        val username = parsed?.get("username") as? String
        val password = parsed?.get("password") as? String
        // Both fields must equal the configured credentials exactly; unlike the auth query
        // parameter, case matters here.
        if (username == config.validUsername && password == config.validPassword) {
            // Tokens are "vms-" plus a random UUID and stay in sessionTokens until the logout
            // route removes them.
            val token = "vms-${UUID.randomUUID()}"
            model.sessionTokens.add(token)
            logger.info("v3 login: issued token")
            ctx.status(200).json(mapOf("token" to token, "username" to username))
        } else {
            ctx.status(401).json(mapOf("error" to "unauthorized"))
        }
    }

    private fun handleV3GetTicket(ctx: Context) {
        val authHeader = ctx.header("Authorization")
        // Only the Bearer scheme is accepted here; Basic credentials get 401.
        if (authHeader == null || !authHeader.startsWith("Bearer ")) {
            ctx.status(401).json(mapOf("error" to "unauthorized"))
            return
        }
        // removePrefix strips exactly "Bearer ", so any extra spaces stay in the token and it
        // won't match.
        val bearerToken = authHeader.removePrefix("Bearer ")
        if (!model.sessionTokens.contains(bearerToken)) {
            ctx.status(401).json(mapOf("error" to "invalid session token"))
            return
        }
        // Logout removes only the session token; tickets issued under that session stay in
        // ticketTokens.
        val ticket = "vmsTicket-${UUID.randomUUID()}"
        model.ticketTokens.add(ticket)
        logger.info("v3 ticket: issued ticket")
        ctx.status(200).json(mapOf("token" to ticket, "username" to config.validUsername))
    }

    private fun handleV3GetDevices(ctx: Context) {
        if (!checkAuth(ctx)) return
        // Increments the same counter as getCamerasEx, so the count covers both camera-list
        // endpoints.
        model.pollCount++
        val cameras = synchronized(model.cameras) { model.cameras.toList() }
        ctx.status(200).json(cameras.map { cam -> cam.toJson() })
    }

    private fun handleV3Logout(ctx: Context) {
        val token = ctx.pathParam("token")
        // Removing an unknown token changes nothing and still replies 200.
        model.sessionTokens.remove(token)
        logger.info("v3 logout: removed token")
        ctx.status(200).json(mapOf("success" to true))
    }

    // ========================================================================
    // Auth
    // ========================================================================

    /**
     * Checks authorization for a request. Returns true if authorized; otherwise writes 401 and returns false.
     *
     * Supported auth modes:
     * 1. ?_ticket=XXX query param (ticket issued by the v3 ticket endpoint)
     * 2. ?auth=base64(username:digest:expired) query param
     * 3. Authorization: Bearer XXX (v3 session token)
     * 4. Authorization: Basic <base64(username:password)>
     */
    private fun checkAuth(ctx: Context): Boolean {
        // 1) Ticket in query param
        val ticketParam = ctx.queryParam("_ticket")
        // A _ticket parameter alone decides the outcome: an unknown ticket is rejected even when a
        // valid Authorization header is also sent.
        if (ticketParam != null) {
            if (model.ticketTokens.contains(ticketParam)) return true
            ctx.status(401).json(mapOf("error" to "1", "errorString" to "invalid ticket"))
            return false
        }

        // 2) ?auth=base64(username:digest:expired)
        //    Only the lowercased username is verified; the digest is not checked.
        val authParam = ctx.queryParam("auth")
        // Likewise, an auth parameter that fails ends the check here without trying the header.
        if (authParam != null) {
            try {
                // Invalid Base64 throws IllegalArgumentException, which is caught below and
                // answered with 401.
                val decoded = Base64.getDecoder().decode(authParam).let { String(it) }
                val parts = decoded.split(":")
                // e.g. "admin:abc:123" passes when the configured username lowercases to "admin";
                // the other two fields only need to exist.
                if (parts.size >= 3 && parts[0] == config.validUsername.lowercase()) return true
            } catch (_: Exception) { /* fall through */ }
            ctx.status(401).json(mapOf("error" to "1", "errorString" to "unauthorized"))
            return false
        }

        // 3) Authorization header
        val authHeader = ctx.header("Authorization")
        // Only this branch sends WWW-Authenticate, which invites the client to retry with Basic
        // credentials.
        if (authHeader == null) {
            ctx.status(401)
                .header("WWW-Authenticate", "Basic realm=\"VMS\"")
                .json(mapOf("error" to "1", "errorString" to "unauthorized"))
            return false
        }

        // Bearer token (v3)
        if (authHeader.startsWith("Bearer ")) {
            val token = authHeader.removePrefix("Bearer ")
            // Checks the same session set that the v3 login fills.
            if (model.sessionTokens.contains(token)) return true
            ctx.status(401).json(mapOf("error" to "1", "errorString" to "invalid session token"))
            return false
        }

        if (!authHeader.startsWith("Basic ")) {
            ctx.status(401).json(mapOf("error" to "1", "errorString" to "unauthorized"))
            return false
        }

        // Unlike the auth-parameter branch, a malformed Base64 string here throws out of checkAuth
        // instead of producing a 401.
        val decoded = String(Base64.getDecoder().decode(authHeader.removePrefix("Basic ")))
        // limit=2 keeps colons inside the password, e.g. "user:pa:ss" splits into "user" and
        // "pa:ss".
        val parts = decoded.split(":", limit = 2)
        if (parts.size == 2 && parts[0] == config.validUsername && parts[1] == config.validPassword) {
            return true
        }

        ctx.status(401).json(mapOf("error" to "1", "errorString" to "invalid credentials"))
        return false
    }

    // Holds the shared Gson and the camera-to-map conversion used by both camera-list endpoints; a
    // null mac yields an empty physicalId, and every other fixed field is the same for each
    // camera.
    companion object {
        /**
         * This class uses it only to parse the login body; HTML escaping affects only output, so
         * disableHtmlEscaping does not change that parse.
         */
        private val gson: Gson = GsonBuilder().disableHtmlEscaping().create()

        // ====================================================================
        // Serialization helpers
        // ====================================================================

        private fun SimHanwhaCamera.toJson(): Map<String, Any?> = mapOf(
            "id" to id,
            "parentId" to parentId,
            "name" to name,
            "url" to url,
            "status" to status,
            "statusFlags" to "CSF_NoFlags",
            "vendor" to vendor,
            "model" to model,
            "mac" to mac,
            "typeId" to "{00000000-0000-0000-0000-000000000001}",
            "physicalId" to (mac ?: ""),
            "manuallyAdded" to false,
            "groupId" to "",
            "groupName" to "",
            "userDefinedGroupName" to "",
            "scheduleEnabled" to false,
            "licenseUsed" to true,
            "motionMask" to "",
            "audioEnabled" to false,
            "disableDualStreaming" to false,
            "controlEnabled" to true,
            "minArchiveDays" to -1,
            "maxArchiveDays" to -30,
            "preferredServerId" to "{00000000-0000-0000-0000-000000000000}",
            "logicalId" to "",
            // Pre-/post-motion recording defaults
            "recordBeforeMotionSec" to 5,
            "recordAfterMotionSec" to 5
        )
    }
}
