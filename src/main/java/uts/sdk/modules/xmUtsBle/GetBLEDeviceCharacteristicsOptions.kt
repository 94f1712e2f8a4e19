/*
 * Requires a device id and a service id; success, fail and complete are optional, success
 * receiving a BleCharacteristicsResult and fail a BleFail.
 */
package uts.sdk.modules.xmUtsBle

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class GetBLEDeviceCharacteristicsOptions(
  @JsonNotNull
  open var deviceId: String,
  @JsonNotNull
  open var serviceId: String,
  open var success: ((res: BleCharacteristicsResult) -> Unit)? = null,
  open var fail: ((error: BleFail) -> Unit)? = null,
  open var complete: ((res: Any) -> Unit)? = null
) : UTSObject() {
}
