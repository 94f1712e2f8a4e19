/*
 * Carries the options for starting a BLE advertisement, including typed success, fail and complete
 * callbacks. Every field is nullable and defaults to null, so callers set only the fields they
 * need.
 */
package uts.sdk.modules.xmUtsBle

import io.dcloud.uts.ArrayBuffer
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

/**
 * Only fail gets a typed argument, a BleFail. Success and complete get an untyped result, so
 * handlers must check its type themselves.
 */
open class AdvertiseOptions(
    /**
     * Service UUIDs to advertise
     */
    var serviceUUIDs: UTSArray<String>? = null,
    /**
     * Manufacturer data to advertise
     */
    var manufacturerData: ArrayBuffer? = null,
    /**
     * Additional data to advertise
     */
    var advertiseData: ArrayBuffer? = null,
    /**
     * Include device name in advertisement
     */
    var includeDeviceName: Boolean? = null,
    /**
     * Whether the peripheral is connectable
     */
    var connectable: Boolean? = null,
    /**
     * Transmission power level
     */
    var txPower: String? = null,
    /**
     * Scan response data
     */
    var scanResponseData: ArrayBuffer? = null,
    /**
     * Success callback
     */
    var success: ((result: Any?) -> Unit)? = null,
    /**
     * Failure callback
     */
    var fail: ((error: BleFail) -> Unit)? = null,
    /**
     * Complete callback
     */
    var complete: ((result: Any?) -> Unit)? = null
): UTSObject()
