/*
 * Mirrors GattServerNotifyOptions as a UTSJSONObject, with the same fields, but all three
 * callbacks are untyped UTSCallback values.
 */
package uts.sdk.modules.xmUtsBle

import io.dcloud.uts.ArrayBuffer
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class GattServerNotifyOptionsJSONObject : UTSJSONObject() {
  /**
   * These three ids are lateinit, so reading one before it is assigned throws
   * UninitializedPropertyAccessException.
   */
  open lateinit var deviceId: String
  open lateinit var serviceId: String
  open lateinit var characteristicId: String
  open var value: ArrayBuffer? = null
  open var valueHex: String? = null
  open var indicate: Boolean? = null
  open var success: UTSCallback? = null
  open var fail: UTSCallback? = null
  open var complete: UTSCallback? = null
}
