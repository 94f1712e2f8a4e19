/*
 * Describes one characteristic of a GATT server: its uuid and property names, with optional
 * permission names and initial value bytes.
 */
package uts.sdk.modules.xmUtsBle

import io.dcloud.uts.ArrayBuffer
import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class ServerCharacteristicDef(
	@JsonNotNull
    open var uuid: String,
	@JsonNotNull
    open var properties: UTSArray<String>,
    open var permissions: UTSArray<String>? = null,
    open var value: ArrayBuffer? = null
) : UTSObject() {
}
