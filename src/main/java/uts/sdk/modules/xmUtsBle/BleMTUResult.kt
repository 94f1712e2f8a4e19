/*
 * Success payload of an MTU request: the device id and the negotiated MTU.
 */
package uts.sdk.modules.xmUtsBle

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class BleMTUResult(
  @JsonNotNull
  var deviceId: String,

  @JsonNotNull
  var mtu: Number,
) : UTSObject()
