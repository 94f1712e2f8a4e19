/*
 * Carries a descriptor's uuid, its only field, which is required.
 */
package uts.sdk.modules.xmUtsBle

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class BluetoothDescriptorInfo(
	@JsonNotNull
	open var uuid: String
) : UTSObject()
