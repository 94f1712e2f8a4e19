/*
 * The scanner options as the JS bridge hands them to openScanByJs: ScanConfig's fields, with the
 * script's success and imageCallback functions. success is required.
 */
package uts.sdk.modules.xtfScanqrcode

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class ScanConfigJSONObject : UTSJSONObject() {
    var isShowVibrate: Boolean? = null
    var isShowBeep: Boolean? = null
    var isShowPhotoAlbum: Boolean? = null
    var isShowLightController: Boolean? = null
    var scanHintText: String? = null
    var scanHintTextColor: String? = null
    var scanHintTextSize: Number? = null
    var scanColor: String? = null
    var supportZoom: Boolean? = null
    var laserStyle: Boolean? = null
    var bgColor: String? = null
    var fullScreenScan: Boolean? = null
    var statusBarColor: String? = null
    var statusBarDark: Boolean? = null
    var continueScan: Boolean? = null
    var continueScanDelayTime: Number? = null
    var title: String? = null
    var scanFrameSizeScale: Number? = null
    var zhezhao: Boolean? = null
    lateinit var success: UTSCallback
    var imageCallback: UTSCallback? = null
}
