/*
 * Holds the arguments for setting a device's MTU; success receives a BleMTUResult, and fail and
 * complete are optional.
 */
package uts.sdk.modules.xmUtsBle

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class SetBLEMTUOptions(
	@JsonNotNull
    open var deviceId: String,
	@JsonNotNull
    open var mtu: Number,
    open var success: ((res: BleMTUResult) -> Unit)? = null,
    open var fail: ((err: BleFail) -> Unit)? = null,
    open var complete: ((res: Any) -> Unit)? = null
) : UTSObject() {
}
