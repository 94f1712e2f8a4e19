/*
 * Describes a request with a numeric requestId, a device id, a service id, a characteristic id, an
 * offset and an optional value.
 */
package uts.sdk.modules.xmUtsBle

import io.dcloud.uts.ArrayBuffer
import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * The needConfirm flag is the only field with a default, false; every other non-null field has to
 * be passed to the constructor.
 */
open class GattServerRequestRes(
  @JsonNotNull
  open var requestId: Number,
  @JsonNotNull
  open var deviceId: String,
  @JsonNotNull
  open var serviceId: String,
  @JsonNotNull
  open var characteristicId: String,
  @JsonNotNull
  open var offset: Number,
  open var value: ArrayBuffer? = null,
  @JsonNotNull
  open var needConfirm: Boolean = false
) : UTSObject() {
}
