/*
 * Untyped JSON form of the MTU arguments; deviceId and mtu are lateinit and throw if read before
 * they are set.
 */
package uts.sdk.modules.xmUtsBle

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class SetBLEMTUOptionsJSONObject : UTSJSONObject() {
    lateinit var deviceId: String
    lateinit var mtu: Number
    open var success: UTSCallback? = null
    open var fail: UTSCallback? = null
    open var complete: UTSCallback? = null
}
