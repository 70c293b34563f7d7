/*
 * Command-line entry point that parses the port and credentials, seeds a model with three cameras,
 * and starts the simulator with them. It then parks the main thread and relies on a shutdown hook
 * to stop the simulator.
 */
package z9.drivers.video.hanwha.api_sim

import org.apache.logging.log4j.LogManager
import z9.util.Logging

object HanwhaSimMain {
    private val logger = LogManager.getLogger(HanwhaSimMain::class.java)

    @JvmStatic
    fun main(args: Array<String>) {
        var port = 4381
        var username = "admin"
        var password = "testpass"

        var i = 0
        // A flag that takes a value consumes the next argument through ++i, and the trailing i++
        // then moves past it. For ["--port","5000"], i goes 0 to 1 to 2. A flag given last with no
        // value is ignored, and unknown arguments are skipped. A non-numeric port throws
        // NumberFormatException.
        while (i < args.size) {
            when (args[i]) {
                "--port"     -> if (i + 1 < args.size) port     = args[++i].toInt()
                "--username" -> if (i + 1 < args.size) username = args[++i]
                "--password" -> if (i + 1 < args.size) password = args[++i]
                "--help", "-h" -> {
                    println("Usage: HanwhaSimMain [--port <n>] [--username <s>] [--password <s>]")
                    return
                }
            }
            i++
        }

        Logging.redirectJulLogging()

        // Only the second camera overrides status; the others keep the default "Online".
        val model = HanwhaApiSimModel().apply {
            cameras.add(SimHanwhaCamera(
                id     = "{9aa75643-1cc7-3697-4324-56f2210ef0c6}",
                name   = "Front Door",
                url    = "http://192.168.1.100:80",
                vendor = "Hanwha",
                model  = "XNV-6080"
            ))
            cameras.add(SimHanwhaCamera(
                id     = "{f4e2e660-8782-a99a-b451-258351141f16}",
                name   = "Parking Lot",
                url    = "http://192.168.1.101:80",
                status = "Recording",
                vendor = "Hanwha",
                model  = "XNO-6080R"
            ))
            cameras.add(SimHanwhaCamera(
                id     = "{b1c2d3e4-5678-9abc-def0-123456789abc}",
                name   = "Lobby",
                url    = "http://192.168.1.102:80",
                vendor = "Axis",
                model  = "M1011W"
            ))
        }

        // Only the first three config fields are passed, so the HTTPS port keeps its default of
        // 4382.
        val sim = HanwhaApiSim(HanwhaApiSimConfig(port, username, password), model)
        sim.start()

        logger.info("Hanwha API simulator running on port {}", port)
        // %7B and %7D are URL-encoded braces, matching the braces inside the camera ids.
        logger.info("  thumbnail: http://localhost:{}/ec2/cameraThumbnail?cameraId=%7B<id>%7D", port)
        logger.info("  live mjpeg: http://localhost:{}/media/%7B<id>%7D.mpjpeg", port)
        logger.info("  recorded mjpeg: http://localhost:{}/media/%7B<id>%7D.mpjpeg?pos=<epochMs>", port)
        logger.info("  basic auth: {}:{}", username, password)

        // Runs when the JVM exits, for example on Ctrl+C, so sim.stop() runs before shutdown.
        Runtime.getRuntime().addShutdownHook(Thread {
            logger.info("Shutdown signal received, stopping simulator")
            sim.stop()
        })

        // A thread joining itself never returns, which keeps main alive until the JVM is
        // terminated.
        Thread.currentThread().join()
    }
}
