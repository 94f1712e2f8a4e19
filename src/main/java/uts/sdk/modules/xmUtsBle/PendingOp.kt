/*
 * Mutable holder of three optional callbacks; fail takes a BleFailImpl rather than a BleFail.
 */
package uts.sdk.modules.xmUtsBle

open class PendingOp {
    constructor() {
    }
    var success: ((Any) -> Unit)? = null

    var fail: ((BleFailImpl) -> Unit)? = null

    var complete: ((Any) -> Unit)? = null
}
