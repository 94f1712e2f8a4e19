/*
 * UTSJSONObject form with a lateinit services array, which throws if read before being set, and
 * optional UTSCallback handlers.
 */
package uts.sdk.modules.xmUtsBle

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class GetConnectedDevicesOptionsJSONObject : UTSJSONObject() {
    lateinit var services: UTSArray<String>
    var success: UTSCallback? = null
    var fail: UTSCallback? = null
    var complete: UTSCallback? = null
}
