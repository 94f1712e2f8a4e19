/*
 * Stand-in for the scanner library's MNScanManager, its scan screen and the camera. The camera reads
 * its frames from the image files that the system property mnscan.frames names (paths separated by
 * commas) and decodes each with ZXing on the main looper, after startScan has returned. Each frame
 * goes to the registered OnScanCallBack: state 0 with the text, the frame's path when the config
 * asks for a bitmap, and the code as JSON; a frame with no readable code as state 1 with empty
 * strings. Without continueScan the screen closes after the first frame; with it the next frame
 * follows after continueScanDelayTime ms, and the screen closes when the frames run out. It draws
 * nothing.
 */
package com.maning.mlkitscanner.scan

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.Result
import com.google.zxing.client.j2se.BufferedImageLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.maning.mlkitscanner.scan.callback.act.MNScanCallback
import com.maning.mlkitscanner.scan.model.MNScanConfig
import org.json.JSONObject
import java.io.File
import javax.imageio.ImageIO

object MNScanManager {
    var continueScan = false
    var continueScanDelayTime = 3000
    private var onScanCallBack: OnScanCallBack? = null

    interface OnScanCallBack {
        fun onScanResult(state: Int, result: String, bitmap: String, json: String)
    }

    /** Binds the custom shade view over the camera; the stand-in has no view to bind. */
    class MyMNCustomViewBindCallback(val isShowPhotoAlbum: Boolean, val config: MNScanConfig)

    fun setOnScanCallBack(callBack: OnScanCallBack?) {
        onScanCallBack = callBack
    }

    fun startScan(activity: Activity, config: MNScanConfig, callback: MNScanCallback) {
        val frames = System.getProperty("mnscan.frames", "").split(',').map { it.trim() }.filter { it.isNotEmpty() }
        val handler = Handler(Looper.getMainLooper())
        var index = 0
        lateinit var nextFrame: Runnable
        nextFrame = Runnable {
            if (index >= frames.size) {
                callback.onActivityResult(Activity.RESULT_CANCELED, Intent())
                return@Runnable
            }
            val path = frames[index++]
            val code = decode(path)
            if (code != null) {
                val json = JSONObject().put("text", code.text).put("format", code.barcodeFormat.name).toString()
                onScanCallBack?.onScanResult(0, code.text, if (config.isNeedBitmap) path else "", json)
            } else {
                onScanCallBack?.onScanResult(1, "", "", "")
            }
            if (continueScan) {
                handler.postDelayed(nextFrame, continueScanDelayTime.toLong())
            } else {
                callback.onActivityResult(if (code != null) Activity.RESULT_OK else Activity.RESULT_CANCELED, Intent())
            }
        }
        handler.post(nextFrame)
    }

    private fun decode(path: String): Result? = try {
        val image = ImageIO.read(File(path))
        val bitmap = BinaryBitmap(HybridBinarizer(BufferedImageLuminanceSource(image)))
        MultiFormatReader().decode(bitmap, mapOf(DecodeHintType.TRY_HARDER to true))
    } catch (e: Exception) {
        null
    }
}
