/*
 * Stand-in for the scanner library's scan configuration and its Builder. It keeps every option it
 * is given; the stand-in scanner reads needBitmap, and draws nothing with the rest.
 */
package com.maning.mlkitscanner.scan.model

import com.maning.mlkitscanner.scan.MNScanManager

class MNScanConfig {
    enum class LaserStyle { Line, Grid }

    var isShowVibrate = false
    var isShowBeep = false
    var isShowPhotoAlbum = false
    var isShowLightController = false
    var scanHintText = ""
    var scanHintTextColor = ""
    var scanHintTextSize = 0
    var scanColor = ""
    var isSupportZoom = false
    var laserStyle = LaserStyle.Line
    var isNeedBitmap = false
    var bgColor = ""
    var isFullScreenScan = false
    var statusBarColor = ""
    var isStatusBarDark = false
    var scanFrameSizeScale = 0f
    var title = ""
    var customShadeViewCallback: MNScanManager.MyMNCustomViewBindCallback? = null

    class Builder {
        private val config = MNScanConfig()

        fun isShowVibrate(value: Boolean) = apply { config.isShowVibrate = value }
        fun isShowBeep(value: Boolean) = apply { config.isShowBeep = value }
        fun isShowPhotoAlbum(value: Boolean) = apply { config.isShowPhotoAlbum = value }
        fun isShowLightController(value: Boolean) = apply { config.isShowLightController = value }
        fun setScanHintText(value: String) = apply { config.scanHintText = value }
        fun setScanHintTextColor(value: String) = apply { config.scanHintTextColor = value }
        fun setScanHintTextSize(value: Int) = apply { config.scanHintTextSize = value }
        fun setScanColor(value: String) = apply { config.scanColor = value }
        fun setSupportZoom(value: Boolean) = apply { config.isSupportZoom = value }
        fun setLaserStyle(value: LaserStyle) = apply { config.laserStyle = value }
        fun setNeedBitmap(value: Boolean) = apply { config.isNeedBitmap = value }
        fun setBgColor(value: String) = apply { config.bgColor = value }
        fun setFullScreenScan(value: Boolean) = apply { config.isFullScreenScan = value }
        fun setStatusBarConfigs(color: String, dark: Boolean) = apply {
            config.statusBarColor = color
            config.isStatusBarDark = dark
        }
        fun setScanFrameSizeScale(value: Float) = apply { config.scanFrameSizeScale = value }
        fun setTitle(value: String) = apply { config.title = value }
        fun setCustomShadeViewLayoutID(callback: MNScanManager.MyMNCustomViewBindCallback) = apply {
            config.customShadeViewCallback = callback
        }
        fun builder(): MNScanConfig = config
    }
}
