/*
 * Describes one GATT server service by its uuid and its list of characteristic definitions.
 */
package uts.sdk.modules.xmUtsBle

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class ServerServiceDef(
	@JsonNotNull
    open var uuid: String,
	@JsonNotNull
    open var characteristics: UTSArray<ServerCharacteristicDef>
) : UTSObject() {
}
