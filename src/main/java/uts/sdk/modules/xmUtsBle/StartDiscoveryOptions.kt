/*
 * Holds optional discovery filters (service uuids, name prefix, duplicate key, interval and power
 * level) plus callbacks; every field may be null, so the whole object can be empty.
 */
package uts.sdk.modules.xmUtsBle

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class StartDiscoveryOptions(
    open var services: UTSArray<String>? = null,
    open var namePrefix: String? = null,
    open var allowDuplicatesKey: Boolean? = null,
    open var interval: Number? = null,
    open var powerLevel: String? = null,
    open var success: ((res: Any) -> Unit)? = null,
    open var fail: ((err: BleFail) -> Unit)? = null,
    open var complete: ((res: Any) -> Unit)? = null
) : UTSObject() {
}
