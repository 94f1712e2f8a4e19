/*
 * Describes one characteristic: its uuid, its property flags and the descriptors under it, all
 * required.
 */
package uts.sdk.modules.xmUtsBle

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class BluetoothCharacteristicInfo(
	@JsonNotNull
	open var uuid: String,
	@JsonNotNull
	open var properties: BleProperties,
	@JsonNotNull
	open var descriptors: UTSArray<BluetoothDescriptorInfo>
) : UTSObject()
