/*
 * Mutable record of one write: target IDs, value bytes, two flags defaulting to true, a kind tag
 * defaulting to "char", and callbacks.
 */
package uts.sdk.modules.xmUtsBle

import io.dcloud.uts.ArrayBuffer

open class QueuedWrite {
    constructor() {
    }
    var serviceId: String = ""

    var characteristicId: String = ""

    /**
     * value starts as a zero-length ArrayBuffer until a caller assigns the bytes.
     */
    var value: ArrayBuffer = ArrayBuffer(0)

    var isResponse: Boolean = true

    var enableNotify: Boolean = true

    var kind: String = "char"

    var success: ((Any) -> Unit)? = null

    var fail: ((BleFail) -> Unit)? = null

    var complete: ((Any) -> Unit)? = null
}
