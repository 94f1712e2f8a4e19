/*
 * Tests the scan-code module against the MNScanManager stub, which decodes the image files named
 * in the system property mnscan.frames as camera frames on the main looper. qrFrame and blankFrame
 * write PNG files into a temporary folder, camera() points the property at them, and config()
 * builds a ScanConfig whose callbacks append to results. Nothing arrives until the main looper
 * runs, so every test idles it. The continuous-scan tests advance the looper clock to decide when
 * the next frame is delivered.
 */
package uts.sdk.modules.xtfScanqrcode

import android.app.Activity
import android.os.Looper
import com.google.zxing.BarcodeFormat
import com.google.zxing.client.j2se.MatrixToImageWriter
import com.google.zxing.qrcode.QRCodeWriter
import com.maning.mlkitscanner.scan.MNScanManager
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.awt.image.BufferedImage
import java.io.File
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class ScanTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Each entry is either [code, text, json] from success or ["image", path] from imageCallback.
     */
    private val results = mutableListOf<List<Any?>>()

    @Before
    fun startHost() {
        // Each test gets a fresh activity set as the runtime's current one.
        UTSAndroid.setUniActivity(Robolectric.buildActivity(Activity::class.java).setup().get())
    }

    private fun qrFrame(text: String): String {
        val file = File(folder.root, "$text.png")
        // The file is named after its text, so frames with different texts get different files,
        // and a repeated text rewrites the same file.
        MatrixToImageWriter.writeToPath(QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200), "PNG", file.toPath())
        return file.path
    }

    private fun blankFrame(): String {
        val file = File(folder.root, "blank.png")
        // An all-black image holds no code, so the stub reports state 1.
        ImageIO.write(BufferedImage(50, 50, BufferedImage.TYPE_INT_RGB), "png", file)
        return file.path
    }

    /**
     * The system property outlives the test, so each test sets its frames first.
     */
    private fun camera(vararg frames: String) = System.setProperty("mnscan.frames", frames.joinToString(","))

    private fun config(continueScan: Boolean? = null, delay: Number? = null, image: Boolean = false) = ScanConfig(
        continueScan = continueScan,
        continueScanDelayTime = delay,
        success = { code, result, json -> results.add(listOf(code, result, json)) },
        imageCallback = if (image) { path -> results.add(listOf("image", path)) } else null,
    )

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun idleFor(ms: Long) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

    @Test
    fun scanReportsTheCodeOfAFrame() {
        val frame = qrFrame("hello")
        camera(frame)
        val config = config(image = true)
        openScan(config)
        // Frames are decoded in a task posted to the main looper, so openScan returns before any
        // callback.
        assertEquals(0, results.size)
        idle()
        // The image callback comes before success.
        assertEquals(listOf("image", frame), results[0])
        assertEquals(listOf<Any?>(0, "hello"), results[1].take(2))
        assertEquals("QR_CODE", JSONObject(results[1][2] as String).getString("format"))
        // Unset options were given their defaults.
        assertEquals(listOf<Any?>(true, "#22CE6B", 16, 0.70, false, 3000), listOf(config.isShowBeep, config.scanColor, config.scanHintTextSize, config.scanFrameSizeScale, config.continueScan, config.continueScanDelayTime))
    }

    @Test
    fun scanByJsAlwaysAsksForTheImage() {
        val frame = qrFrame("js")
        camera(frame)
        openScanByJs(ScanConfigJSONObject().apply {
            success = object : UTSCallback() {
                // Records every argument the bridge passes to success.
                override fun invoke(vararg args: Any?): Any? = results.add(args.toList())
            }
        })
        idle()
        assertEquals(listOf<Any?>(0, "js"), results.single().take(2))

        results.clear()
        openScan(config())
        idle()
        // The property still names the "js" frame, so a later scan reads it again.
        assertEquals(listOf<Any?>(0, "js"), results.single().take(2))
        openScan(config(image = true))
        idle()
        assertEquals(listOf("image", frame), results[1])
    }

    @Test
    fun anUnreadableFrameReportsItsState() {
        camera(blankFrame())
        openScan(config())
        idle()
        // An unreadable frame gives code 1 with an empty text and an empty JSON string.
        assertEquals(listOf<Any?>(1, "", ""), results.single())
    }

    @Test
    fun withoutContinueScanTheCallbackIsClearedAfterTheFirstResult() {
        camera(qrFrame("a"), qrFrame("b"))
        openScan(config())
        // Runs only the first frame's task, before the stub is told to keep scanning.
        shadowOf(Looper.getMainLooper()).runOneTask()
        // A scanner that keeps delivering frames anyway.
        MNScanManager.continueScan = true
        MNScanManager.continueScanDelayTime = 10
        // 100 ms covers the 10 ms delay, so frame "b" is delivered, but the module no longer
        // reports it.
        idleFor(100)
        assertEquals(listOf("a"), results.map { it[1] })
    }

    @Test
    fun continuousScanKeepsReportingUntilTheScreenCloses() {
        camera(qrFrame("a"), qrFrame("b"))
        openScan(config(continueScan = true, delay = 1000))
        idle()
        assertEquals(listOf("a"), results.map { it[1] })
        // At 999 ms the second frame is still pending; the 1000 ms delay elapses at the next
        // millisecond.
        idleFor(999)
        assertEquals(1, results.size)
        idleFor(1)
        assertEquals(listOf("a", "b"), results.map { it[1] })
    }

    @Test
    fun anOlderScanNeverClearsANewerScansCallback() {
        camera(qrFrame("a"))
        // The camera holds one frame, so this older scan runs out of frames 100 ms after its first
        // one and closes.
        openScan(config(continueScan = true, delay = 100))
        idle()
        // The camera is repointed before the newer scan so that it reads two frames.
        camera(qrFrame("a"), qrFrame("b"))
        val newer = mutableListOf<String>()
        openScan(ScanConfig(continueScan = true, continueScanDelayTime = 1000, success = { _, result, _ -> newer.add(result) }))
        idle()
        // The older scan's screen closes at 100 ms; the newer one still hears its next frame at 1000 ms.
        idleFor(1000)
        assertEquals(listOf("a", "b"), newer)
    }
}
