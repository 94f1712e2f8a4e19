/*
 * Untyped JSON form of the read-value arguments; the three id fields are lateinit, so reading one
 * before it is assigned throws.
 */
package uts.sdk.modules.xmUtsBle

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class ReadValueOptionsJSONObject : UTSJSONObject() {
    lateinit var deviceId: String
    lateinit var serviceId: String
    lateinit var characteristicId: String
    open var success: UTSCallback? = null
    open var fail: UTSCallback? = null
    open var complete: UTSCallback? = null
}
