/*
 * Holds the arguments for starting a GATT server: the required service definitions, each listing
 * its characteristics, and optional callbacks.
 */
package uts.sdk.modules.xmUtsBle

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class StartGattServerOptions(
	@JsonNotNull
    open var services: UTSArray<ServerServiceDef>,
    open var success: ((res: Any) -> Unit)? = null,
    open var fail: ((err: BleFail) -> Unit)? = null,
    open var complete: ((res: Any) -> Unit)? = null
) : UTSObject() {
}
