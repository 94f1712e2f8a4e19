/*
 * Holds a value-write request as a JSON object, with UTSCallback callbacks.
 */
package uts.sdk.modules.xmUtsBle

import io.dcloud.uts.ArrayBuffer
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class WriteValueOptionsJSONObject : UTSJSONObject() {
    lateinit var deviceId: String

    lateinit var serviceId: String

    lateinit var characteristicId: String

    /**
     * Raw bytes, the alternative to valueHex; both default to null, and nothing in this class
     * requires either.
     */
    var value: ArrayBuffer? = null

    var valueHex: String? = null

    var type: String? = null

    var success: UTSCallback? = null

    var fail: UTSCallback? = null

    var complete: UTSCallback? = null
}
