/*
 * Wraps a required array of characteristic info entries in a single result object.
 */
package uts.sdk.modules.xmUtsBle

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class BleCharacteristicsResult(
    @JsonNotNull
    var characteristics: UTSArray<BluetoothCharacteristicInfo>
): UTSObject()
