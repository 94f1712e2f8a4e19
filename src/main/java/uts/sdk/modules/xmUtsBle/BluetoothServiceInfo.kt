/*
 * Describes one service; characteristics stays null until filled, and isPrimary defaults to false.
 */
package uts.sdk.modules.xmUtsBle

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class BluetoothServiceInfo(
	@JsonNotNull
	open var uuid: String,
	@JsonNotNull
	open var isPrimary: Boolean = false,
	open var characteristics: UTSArray<BluetoothCharacteristicInfo>? = null
) : UTSObject()
