/*
 * Holds an optional requestPermissions flag and optional success, fail and complete callbacks,
 * copied from the constructor in init; nothing here is required.
 */
package uts.sdk.modules.xmUtsBle

import io.dcloud.uts.UTSObject

open class OpenBluetoothAdapterOptions(
    requestPermissions: Boolean? = null,
    success: ((Any) -> Unit)? = null,
    fail: ((BleFail) -> Unit)? = null,
    complete: ((Any) -> Unit)? = null,
) : UTSObject() {
    /**
     * Null here is distinct from false, leaving the default to whatever code reads it.
     */
    var requestPermissions: Boolean? = null

    var success: ((Any) -> Unit)? = null

    var fail: ((BleFail) -> Unit)? = null

    var complete: ((Any) -> Unit)? = null

    init {
        this.requestPermissions = requestPermissions
        this.success = success
        this.fail = fail
        this.complete = complete
    }
}
