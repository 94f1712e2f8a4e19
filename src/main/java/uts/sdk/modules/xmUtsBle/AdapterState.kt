/*
 * Holds the adapter's availability and discovering flags, both false by default.
 */
package uts.sdk.modules.xmUtsBle

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class AdapterState(
    @JsonNotNull
    var available: Boolean = false,
    @JsonNotNull
    var discovering: Boolean = false
): UTSObject()
