/*
 * Options with three required identifiers, deviceId, serviceId and characteristicId, an optional
 * state flag and optional callbacks; init copies all seven constructor arguments into the
 * properties.
 */
package uts.sdk.modules.xmUtsBle

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class NotifyValueOptions(
    deviceId: String,
    serviceId: String,
    characteristicId: String,
    state: Boolean? = null,
    success: ((Any) -> Unit)? = null,
    fail: ((BleFail) -> Unit)? = null,
    complete: ((Any) -> Unit)? = null,
) : UTSObject() {
    @JsonNotNull
    var deviceId: String

    @JsonNotNull
    var serviceId: String

    @JsonNotNull
    var characteristicId: String

    /**
     * state defaults to null, which is separate from false, so readers see three cases: true,
     * false or omitted.
     */
    var state: Boolean? = null

    var success: ((Any) -> Unit)? = null

    var fail: ((BleFail) -> Unit)? = null

    var complete: ((Any) -> Unit)? = null

    init {
        this.deviceId = deviceId
        this.serviceId = serviceId
        this.characteristicId = characteristicId
        this.state = state
        this.success = success
        this.fail = fail
        this.complete = complete
    }
}
