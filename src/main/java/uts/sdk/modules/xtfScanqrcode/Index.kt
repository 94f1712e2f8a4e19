/*
 * Opens a code scanner on the main thread. It fills each unset option of the caller's config with
 * a default, turns the config into an MNScanConfig builder, registers a result callback on
 * MNScanManager and starts the scan activity. A generation counter ties each registered callback
 * to its scan session, so only the newest session can clear it. openScanByJs copies a JSON-style
 * options object into a ScanConfig and passes it to openScan.
 */
package uts.sdk.modules.xtfScanqrcode

import android.content.Intent

import com.maning.mlkitscanner.scan.MNScanManager
import com.maning.mlkitscanner.scan.callback.act.MNScanCallback
import com.maning.mlkitscanner.scan.model.MNScanConfig

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSNumber
import io.dcloud.uts.console
import io.dcloud.uts.numberEquals
import io.dcloud.uts.plus

// Raised for every new scan so an older scan session cannot clear the callback of a newer one.
var activeScanCallbackGeneration: Number = 0;

/**
 * Raises the generation and drops any earlier callback before a new one is registered. For
 * example, 2 becomes 3, so a late clear from session 2 no longer matches.
 */
fun replaceOnScanCallBack(): Number {
	val scanCallbackGeneration: Number = activeScanCallbackGeneration + 1;
	activeScanCallbackGeneration = scanCallbackGeneration;
	MNScanManager.setOnScanCallBack(null);
	return scanCallbackGeneration;
}

/**
 * Clears only when the given generation is still the active one. A stale session's call does
 * nothing.
 */
fun clearOnScanCallBack(scanCallbackGeneration: Number) {
	if (numberEquals(scanCallbackGeneration, activeScanCallbackGeneration)) {
		MNScanManager.setOnScanCallBack(null);
	}
}

fun openScan(config: ScanConfig) {
	console.log("openScan");
	// All work runs later on the main dispatcher, so openScan returns before scanning starts.
	UTSAndroid.getDispatcher("main").async({ _ ->
		if (config.isShowVibrate == null) {
			config.isShowVibrate = true
		}
		if (config.isShowBeep == null) {
			config.isShowBeep = true
		}
		if (config.isShowPhotoAlbum == null) {
			config.isShowPhotoAlbum = true
		}
		if (config.isShowLightController == null) {
			config.isShowLightController = true
		}
		if (config.scanHintText == null) {
			config.scanHintText = ""
		}
		if (config.scanHintTextColor == null) {
			config.scanHintTextColor = "#FFFFFF"
		}
		if (config.scanHintTextSize == null) {
			config.scanHintTextSize = 16
		}
		if (config.scanColor == null) {
			config.scanColor = "#22CE6B"
		}
		if (config.supportZoom == null) {
			config.supportZoom = true
		}
		if (config.laserStyle == null) {
			config.laserStyle = false
		}
		if (config.bgColor == null) {
			config.bgColor = "#22FF0000"
		}
		if (config.fullScreenScan == null) {
			config.fullScreenScan = true
		}
		if (config.statusBarColor == null) {
			config.statusBarColor = "#000000"
		}
		if (config.statusBarDark == null) {
			config.statusBarDark = false
		}
		if (config.scanFrameSizeScale == null) {
			config.scanFrameSizeScale = 0.70
		}
		if (config.zhezhao == null) {
			config.zhezhao = true
		}


		// The non-null assertions below depend on the defaults filled in above.
		val builder = MNScanConfig.Builder()
			.isShowVibrate(config.isShowVibrate!!)
			.isShowBeep(config.isShowBeep!!)
			.isShowPhotoAlbum(config.isShowPhotoAlbum!!)
			.isShowLightController(config.isShowLightController!!)
			.setScanHintText(config.scanHintText!!)
			.setScanHintTextColor(config.scanHintTextColor!!)
			.setScanHintTextSize(config.scanHintTextSize!!.toInt())
			.setScanColor(config.scanColor!!)
		if (config.title != null) {
			builder.setTitle(config.title!!)
		}
		builder.setSupportZoom(config.supportZoom!!)
			.setLaserStyle(if (config.laserStyle == true) {
				MNScanConfig.LaserStyle.Grid
			} else {
				MNScanConfig.LaserStyle.Line
			})
		// A bitmap is requested only when an image callback exists to receive it.
		if (config.imageCallback != null) {
			builder.setNeedBitmap(true)
		}
		builder.setBgColor(config.bgColor!!)
			.setFullScreenScan(config.fullScreenScan!!)
			.setStatusBarConfigs(config.statusBarColor!!, config.statusBarDark!!)
			.setScanFrameSizeScale(config.scanFrameSizeScale!!.toFloat())
		if(config.zhezhao==true){
			builder.setCustomShadeViewLayoutID(MNScanManager.MyMNCustomViewBindCallback(config.isShowPhotoAlbum!!,builder.builder()))
		}
		if(config.continueScan==null){
			config.continueScan=false
		}
		// These settings live on the shared MNScanManager, so they apply to whatever scan runs
		// next. The delay defaults to 3000 and is truncated to Int.
		MNScanManager.continueScan = config.continueScan!!
		if(config.continueScanDelayTime==null){
			config.continueScanDelayTime=3000
		}
		MNScanManager.continueScanDelayTime = config.continueScanDelayTime!!.toInt()
		// Must run before registering, so a pending clear from an older session sees a stale
		// generation.
		val scanCallbackGeneration: Number = replaceOnScanCallBack()
		MNScanManager.setOnScanCallBack(object : MNScanManager.OnScanCallBack {
			override fun onScanResult(state : Int, result: String, bitmap: String, json : String) {
				try {
					val code: Number = UTSNumber.from(state)
					// State 0 sends the image path first and then the result and json. Any other
					// state is passed on as the code with empty strings.
					if (numberEquals(code, 0)) {
						if (config.imageCallback != null) {
							config.imageCallback?.invoke(bitmap)
						}
						config.success.invoke(0, result,json)
					} else {
						config.success.invoke(code, "", "")
					}
				} finally {
					// Runs in finally, so the callback is cleared even if a user callback throws.
					// In continuous mode it stays registered for further results.
					if ((config.continueScan ?: false) != true) {
						clearOnScanCallBack(scanCallbackGeneration)
					}
				}
			}
		})
		MNScanManager.startScan(UTSAndroid.getUniActivity()!!, builder.builder(), object : MNScanCallback {
			override fun onActivityResult(resultCode: Int, data: Intent) {
				// Closing the scan activity clears the callback even in continuous mode, but only
				// for the newest session.
				clearOnScanCallBack(scanCallbackGeneration)
			}
		})
	}, null)
}

fun openScanByJs(config: ScanConfigJSONObject) {
	// Arguments are positional and must follow ScanConfig's constructor order. The image lambda is
	// always non-null here, so this path always requests a bitmap.
	openScan(ScanConfig(
		config.isShowVibrate,
		config.isShowBeep,
		config.isShowPhotoAlbum,
		config.isShowLightController,
		config.scanHintText,
		config.scanHintTextColor,
		config.scanHintTextSize,
		config.scanColor,
		config.supportZoom,
		config.laserStyle,
		config.bgColor,
		config.fullScreenScan,
		config.statusBarColor,
		config.statusBarDark,
		config.continueScan,
		config.continueScanDelayTime,
		config.title,
		config.scanFrameSizeScale,
		config.zhezhao,
		{ code, result, json ->
			config.success.invoke(code, result, json)
		},
		{ path ->
			if (config.imageCallback != null) {
				config.imageCallback?.invoke(path)
			}
		}
	))
}
