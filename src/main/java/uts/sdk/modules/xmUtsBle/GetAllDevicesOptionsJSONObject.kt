/*
 * Mirrors GetAllDevicesOptions as a UTSJSONObject whose three callbacks are untyped UTSCallback
 * values.
 */
package uts.sdk.modules.xmUtsBle

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class GetAllDevicesOptionsJSONObject : UTSJSONObject() {
  open var success: UTSCallback? = null
  open var fail: UTSCallback? = null
  open var complete: UTSCallback? = null
}
