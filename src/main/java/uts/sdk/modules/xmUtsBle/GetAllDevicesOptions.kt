/*
 * Holds only optional callbacks, all null by default: success receives a BluetoothDevicesResult
 * and fail receives a BleFail.
 */
package uts.sdk.modules.xmUtsBle

import io.dcloud.uts.UTSObject

open class GetAllDevicesOptions(
  open var success: ((res: BluetoothDevicesResult) -> Unit)? = null,
  open var fail: ((error: BleFail) -> Unit)? = null,
  open var complete: ((res: Any) -> Unit)? = null
) : UTSObject() {
}
