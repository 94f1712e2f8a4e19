/*
 * Wraps the list of found devices as one result object.
 */
package uts.sdk.modules.xmUtsBle

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class BluetoothDevicesResult(
	@JsonNotNull
	open var devices: UTSArray<BluetoothDeviceInfo>
) : UTSObject()
