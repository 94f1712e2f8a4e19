/*
 * Groups a device id, a service id and a characteristic id, all required, with an optional payload
 * and an optional indicate flag.
 */
package uts.sdk.modules.xmUtsBle

import io.dcloud.uts.ArrayBuffer
import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * The payload can be given as an ArrayBuffer in value or as a hex string in valueHex, and both
 * default to null; fail receives a BleFail, while success and complete receive Any.
 */
open class GattServerNotifyOptions(
  @JsonNotNull
  open var deviceId: String,
  @JsonNotNull
  open var serviceId: String,
  @JsonNotNull
  open var characteristicId: String,
  open var value: ArrayBuffer? = null,
  open var valueHex: String? = null,
  open var indicate: Boolean? = null,
  open var success: ((res: Any) -> Unit)? = null,
  open var fail: ((error: BleFail) -> Unit)? = null,
  open var complete: ((res: Any) -> Unit)? = null
) : UTSObject() {
}
