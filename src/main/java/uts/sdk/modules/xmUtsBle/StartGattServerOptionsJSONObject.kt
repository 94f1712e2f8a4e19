/*
 * Untyped JSON form of the server start arguments; services is lateinit and throws if read before
 * it is set.
 */
package uts.sdk.modules.xmUtsBle

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class StartGattServerOptionsJSONObject : UTSJSONObject() {
    lateinit var services: UTSArray<ServerServiceDef>
    open var success: UTSCallback? = null
    open var fail: UTSCallback? = null
    open var complete: UTSCallback? = null
}
