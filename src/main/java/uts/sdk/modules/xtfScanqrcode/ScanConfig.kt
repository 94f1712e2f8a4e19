/*
 * Carries the scanner options for openScan. Every option is nullable, so null means "use the
 * default", which openScan then writes back into the object.
 */
package uts.sdk.modules.xtfScanqrcode

import io.dcloud.uts.UTSObject

/**
 * success is the only required member. It receives the state code, the result text and json, with
 * empty strings when the state is not 0.
 */
open class ScanConfig (
	open var isShowVibrate: Boolean?=null,
	open var isShowBeep: Boolean?=null,
	open var isShowPhotoAlbum: Boolean?=null,
	open var isShowLightController: Boolean?=null,
	open var scanHintText: String?=null,
	open var scanHintTextColor: String?=null,
	open var scanHintTextSize: Number?=null,
	open var scanColor: String?=null,
	open var supportZoom: Boolean?=null,
	open var laserStyle: Boolean?=null,
	open var bgColor : String?=null,
	open var fullScreenScan : Boolean? = null,
	open var statusBarColor : String? = null,
	open var statusBarDark : Boolean? = null,
	open var continueScan : Boolean? = null,
	open var continueScanDelayTime : Number? = null,
	open var title : String? = null,
	open var scanFrameSizeScale : Number? = null,
	open var zhezhao : Boolean? = null,
	open var success : (code: Number, result: String,json:String) -> Unit,
	open var imageCallback : ((path : String) -> Unit)? = null,
) : UTSObject()
