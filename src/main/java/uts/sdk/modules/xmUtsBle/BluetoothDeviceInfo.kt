/*
 * Describes a device seen in a scan: id, names and signal strength are required, while advertised
 * data stays null when absent.
 */
package uts.sdk.modules.xmUtsBle

import io.dcloud.uts.ArrayBuffer
import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class BluetoothDeviceInfo(
	@JsonNotNull
	open var deviceId: String,
	@JsonNotNull
	open var name: String,
	@JsonNotNull
	open var localName: String,
	@JsonNotNull
	open var RSSI: Number,
	@JsonNotNull
	open var connectable: Boolean = false,
	open var serviceUUIDs: UTSArray<String>? = null,
	open var advertisData: ArrayBuffer? = null,
	open var raw: ArrayBuffer? = null
) : UTSObject()
