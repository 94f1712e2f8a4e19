/*
 * Untyped JSON form of the discovery options, with every field nullable and the callbacks held as
 * UTSCallback rather than as typed Kotlin functions.
 */
package uts.sdk.modules.xmUtsBle

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class StartDiscoveryOptionsJSONObject : UTSJSONObject() {
    open var services: UTSArray<String>? = null
    open var namePrefix: String? = null
    open var allowDuplicatesKey: Boolean? = null
    open var interval: Number? = null
    open var powerLevel: String? = null
    open var success: UTSCallback? = null
    open var fail: UTSCallback? = null
    open var complete: UTSCallback? = null
}
