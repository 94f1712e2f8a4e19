/*
 * Typed options object: the constructor takes a required deviceId plus an optional flag and
 * callbacks, and the init block copies each argument into a mutable property of the same name.
 */
package uts.sdk.modules.xmUtsBle

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class GetBLEDeviceServicesOptions(
    deviceId: String,
    withCharacteristics: Boolean? = null,
    success: ((BleServicesResult) -> Unit)? = null,
    fail: ((BleFail) -> Unit)? = null,
    complete: ((Any) -> Unit)? = null,
) : UTSObject() {
    /**
     * Only deviceId is non-nullable and has no default, so it is always set by init; every other
     * property is null when omitted.
     */
    @JsonNotNull
    var deviceId: String

    var withCharacteristics: Boolean? = null

    var success: ((BleServicesResult) -> Unit)? = null

    var fail: ((BleFail) -> Unit)? = null

    var complete: ((Any) -> Unit)? = null

    init {
        this.deviceId = deviceId
        this.withCharacteristics = withCharacteristics
        this.success = success
        this.fail = fail
        this.complete = complete
    }
}
