/*
 * Pairs a user callback that takes string results with a wrapped callback that takes raw
 * value-change results.
 */
package uts.sdk.modules.xmUtsBle

import io.dcloud.uts.UTSObject

open class StringListener(
    var user: (res: BLECharacteristicStringChangeRes) -> Unit,
    var wrapped: (res: BLECharacteristicValueChangeRes) -> Unit
) : UTSObject() {
}
