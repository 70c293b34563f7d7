/*
 * Draws a 320x240 test frame that shows a mode banner, the camera name, and the UTC time and date
 * of a timestamp, then returns it as JPEG bytes. The object holds no state but the shared UTC
 * zone, so each call builds its own image and formatters.
 */
package z9.drivers.video.hanwha.api_sim

import java.awt.Color
import java.awt.Font
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import javax.imageio.ImageIO

object HanwhaFrameRenderer {

    private const val WIDTH  = 320
    private const val HEIGHT = 240

    /**
     * A mode of "LIVE" gets a green header and "RECORDED" gets an orange-brown one. Any other
     * string gets a blue header. The mode text itself is drawn as given.
     */
    fun renderJpeg(timestampMs: Long, cameraName: String, mode: String): ByteArray {
        val img = BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB)
        val g   = img.createGraphics()
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,  RenderingHints.VALUE_ANTIALIAS_ON)
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)

            // Background: dark navy
            g.color = Color(20, 20, 30)
            g.fillRect(0, 0, WIDTH, HEIGHT)

            // Mode-coloured header strip
            g.color = when (mode) {
                "LIVE"     -> Color( 40, 160,  40)
                "RECORDED" -> Color(160,  80,  40)
                else       -> Color( 80,  80, 200)
            }
            g.fillRect(0, 0, WIDTH, 28)

            // Mode label
            g.color = Color.WHITE
            g.font  = Font("SansSerif", Font.BOLD, 16)
            g.drawString(mode, 10, 20)

            // Camera name footer
            g.font = Font("SansSerif", Font.PLAIN, 14)
            g.drawString(cameraName, 10, 226)

            // Timestamp (centre, large monospace)
            val fmt  = SimpleDateFormat("HH:mm:ss.SSS").also { it.timeZone = UTC }
            // SimpleDateFormat is not thread-safe, so a fresh formatter is made on each call and
            // concurrent renders don't share one.
            val timeStr = fmt.format(Date(timestampMs))
            g.font  = Font("Monospaced", Font.BOLD, 36)
            val fm  = g.fontMetrics
            val tw  = fm.stringWidth(timeStr)
            // The text is centred horizontally: with a 200-pixel string width, x is (320 - 200) /
            // 2 = 60.
            g.drawString(timeStr, (WIDTH - tw) / 2, 128)

            // Date line below timestamp
            val dfmt = SimpleDateFormat("yyyy-MM-dd 'UTC'").also { it.timeZone = UTC }
            val dateStr = dfmt.format(Date(timestampMs))
            g.font = Font("SansSerif", Font.PLAIN, 14)
            val dw = g.fontMetrics.stringWidth(dateStr)
            g.drawString(dateStr, (WIDTH - dw) / 2, 156)

        } finally {
            g.dispose()
        }

        // 8192 is only the initial buffer size, and the stream grows to fit the encoded JPEG.
        val out = ByteArrayOutputStream(8192)
        ImageIO.write(img, "jpeg", out)
        return out.toByteArray()
    }

    /**
     * This is initialized when the object is first accessed, before renderJpeg can run, even
     * though it is declared below it.
     */
    private val UTC = TimeZone.getTimeZone("UTC")
}
