/*
 * Reports a characteristic change, identified by device, service and characteristic IDs, with the
 * raw value as an ArrayBuffer.
 */
package uts.sdk.modules.xmUtsBle

import io.dcloud.uts.ArrayBuffer
import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class BLECharacteristicValueChangeRes(
    @JsonNotNull
    var deviceId: String,
    @JsonNotNull
    var serviceId: String,
    @JsonNotNull
    var characteristicId: String,
    @JsonNotNull
    var value: ArrayBuffer
): UTSObject()
