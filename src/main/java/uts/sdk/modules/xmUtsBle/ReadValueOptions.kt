/*
 * Holds the arguments for reading one characteristic value: the device, service and characteristic
 * ids, plus optional success, fail and complete callbacks.
 */
package uts.sdk.modules.xmUtsBle

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class ReadValueOptions(
	@JsonNotNull
    open var deviceId: String,
	@JsonNotNull
    open var serviceId: String,
	@JsonNotNull
    open var characteristicId: String,
    open var success: ((res: Any) -> Unit)? = null,
    open var fail: ((err: BleFail) -> Unit)? = null,
    open var complete: ((res: Any) -> Unit)? = null
) : UTSObject() {
}
