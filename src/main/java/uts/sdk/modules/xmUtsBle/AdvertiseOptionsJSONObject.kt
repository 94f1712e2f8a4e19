/*
 * Mirrors the advertisement options as a UTSJSONObject subclass with the same field names. Unlike
 * the typed options class, its three callbacks are UTSCallback values with no declared parameter
 * types.
 */
package uts.sdk.modules.xmUtsBle

import io.dcloud.uts.ArrayBuffer
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

/**
 * Every property starts as null, and nothing in this class checks that a value was set or that the
 * callbacks accept the expected arguments.
 */
open class AdvertiseOptionsJSONObject: UTSJSONObject() {
    /**
     * Service UUIDs to advertise
     */
    var serviceUUIDs: UTSArray<String>? = null
    /**
     * Manufacturer data to advertise
     */
    var manufacturerData: ArrayBuffer? = null
    /**
     * Additional data to advertise
     */
    var advertiseData: ArrayBuffer? = null
    /**
     * Include device name in advertisement
     */
    var includeDeviceName: Boolean? = null
    /**
     * Whether the peripheral is connectable
     */
    var connectable: Boolean? = null
    /**
     * Transmission power level
     */
    var txPower: String? = null
    /**
     * Scan response data
     */
    var scanResponseData: ArrayBuffer? = null
    /**
     * Success callback
     */
    var success: UTSCallback? = null
    /**
     * Failure callback
     */
    var fail: UTSCallback? = null
    /**
     * Complete callback
     */
    var complete: UTSCallback? = null
}
