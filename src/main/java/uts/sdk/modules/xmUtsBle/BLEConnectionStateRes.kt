/*
 * Reports a device's connection state. connected defaults to false, but deviceId must always be
 * supplied.
 */
package uts.sdk.modules.xmUtsBle

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class BLEConnectionStateRes(
    @JsonNotNull
    var deviceId: String,
    @JsonNotNull
    var connected: Boolean = false
): UTSObject()
