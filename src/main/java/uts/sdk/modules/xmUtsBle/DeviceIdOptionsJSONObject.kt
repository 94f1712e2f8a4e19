/*
 * JSON-object form of the same options; deviceId is lateinit and throws if read before set.
 */
package uts.sdk.modules.xmUtsBle

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class DeviceIdOptionsJSONObject : UTSJSONObject() {
  lateinit var deviceId: String
  open var success: UTSCallback? = null
  open var fail: UTSCallback? = null
  open var complete: UTSCallback? = null
}
