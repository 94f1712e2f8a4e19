/*
 * Identifies a request to answer by device id, requestId, service id and characteristic id, which
 * are all required.
 */
package uts.sdk.modules.xmUtsBle

import io.dcloud.uts.ArrayBuffer
import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * The status and the payload are optional, and the payload is given as an ArrayBuffer in value or
 * as a hex string in valueHex; fail receives a BleFail, while success and complete receive Any.
 */
open class GattServerResponseOptions(
  @JsonNotNull
  open var deviceId: String,
  @JsonNotNull
  open var requestId: Number,
  @JsonNotNull
  open var serviceId: String,
  @JsonNotNull
  open var characteristicId: String,
  open var status: Number? = null,
  open var value: ArrayBuffer? = null,
  open var valueHex: String? = null,
  open var success: ((res: Any) -> Unit)? = null,
  open var fail: ((error: BleFail) -> Unit)? = null,
  open var complete: ((res: Any) -> Unit)? = null
) : UTSObject() {
}
