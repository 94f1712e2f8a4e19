/*
 * Mirrors GattServerResponseOptions as a UTSJSONObject, with the callbacks held as untyped
 * UTSCallback values.
 */
package uts.sdk.modules.xmUtsBle

import io.dcloud.uts.ArrayBuffer
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class GattServerResponseOptionsJSONObject : UTSJSONObject() {
  open lateinit var deviceId: String
  /**
   * Unlike status, requestId is a lateinit Number; reading it or any other lateinit id before
   * assignment throws UninitializedPropertyAccessException.
   */
  open lateinit var requestId: Number
  open lateinit var serviceId: String
  open lateinit var characteristicId: String
  open var status: Number? = null
  open var value: ArrayBuffer? = null
  open var valueHex: String? = null
  open var success: UTSCallback? = null
  open var fail: UTSCallback? = null
  open var complete: UTSCallback? = null
}
