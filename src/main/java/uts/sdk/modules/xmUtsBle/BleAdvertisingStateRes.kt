/*
 * Payload of the advState events emitted when advertising succeeds or fails to start.
 */
package uts.sdk.modules.xmUtsBle

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class BleAdvertisingStateRes(
    @JsonNotNull
    var isAdvertising: Boolean = false
): UTSObject()
