/*
 * Carries a connection result with a device id, a connected flag defaulting to false and an mtu,
 * each marked JsonNotNull.
 */
package uts.sdk.modules.xmUtsBle

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class GattServerConnectionRes(
  @JsonNotNull
  open var deviceId: String,
  @JsonNotNull
  open var connected: Boolean = false,
  @JsonNotNull
  open var mtu: Number
) : UTSObject() {
}
