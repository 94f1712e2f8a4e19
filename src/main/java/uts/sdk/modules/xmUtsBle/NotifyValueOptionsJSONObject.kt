/*
 * UTSJSONObject variant with lateinit deviceId, serviceId and characteristicId, a nullable state
 * flag and optional UTSCallbacks; the lateinit strings throw if read unset.
 */
package uts.sdk.modules.xmUtsBle

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class NotifyValueOptionsJSONObject : UTSJSONObject() {
    lateinit var deviceId: String
    lateinit var serviceId: String
    lateinit var characteristicId: String
    var state: Boolean? = null
    var success: UTSCallback? = null
    var fail: UTSCallback? = null
    var complete: UTSCallback? = null
}
