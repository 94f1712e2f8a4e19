/*
 * Holds required deviceId and serviceId strings and optional success, fail and complete
 * UTSCallback handlers on a UTSJSONObject.
 */
package uts.sdk.modules.xmUtsBle

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class GetBLEDeviceCharacteristicsOptionsJSONObject : UTSJSONObject() {
    lateinit var deviceId: String
    lateinit var serviceId: String
    var success: UTSCallback? = null
    var fail: UTSCallback? = null
    var complete: UTSCallback? = null
}
