/*
 * Holds a lateinit deviceId, a nullable withCharacteristics flag and optional success, fail and
 * complete UTSCallbacks on a UTSJSONObject.
 */
package uts.sdk.modules.xmUtsBle

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class GetBLEDeviceServicesOptionsJSONObject : UTSJSONObject() {
    lateinit var deviceId: String
    var withCharacteristics: Boolean? = null
    var success: UTSCallback? = null
    var fail: UTSCallback? = null
    var complete: UTSCallback? = null
}
