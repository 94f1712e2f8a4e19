/*
 * Holds connection options in JSON-object form, with untyped callbacks.
 */
package uts.sdk.modules.xmUtsBle

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class CreateBLEConnectionOptionsJSONObject : UTSJSONObject() {
  open var timeout: Number? = null
  /**
   * Reading deviceId before it is assigned throws.
   */
  lateinit var deviceId: String
  open var success: UTSCallback? = null
  open var fail: UTSCallback? = null
  open var complete: UTSCallback? = null
}
