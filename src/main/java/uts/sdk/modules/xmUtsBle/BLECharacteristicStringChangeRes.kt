/*
 * Reports a characteristic change with the value carried in both a string field and a hex field.
 * All fields are required.
 */
package uts.sdk.modules.xmUtsBle

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class BLECharacteristicStringChangeRes(
    @JsonNotNull
    var deviceId: String,
    @JsonNotNull
    var serviceId: String,
    @JsonNotNull
    var characteristicId: String,
    @JsonNotNull
    var value: String,
    @JsonNotNull
    var hex: String
): UTSObject()
