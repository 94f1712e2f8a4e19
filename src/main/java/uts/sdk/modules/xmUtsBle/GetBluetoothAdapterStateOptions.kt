/*
 * Holds three optional callbacks, all null by default: success receives an AdapterState, fail a
 * BleFail and complete any value; init copies the constructor arguments in.
 */
package uts.sdk.modules.xmUtsBle

import io.dcloud.uts.UTSObject

open class GetBluetoothAdapterStateOptions(
    success: ((AdapterState) -> Unit)? = null,
    fail: ((BleFail) -> Unit)? = null,
    complete: ((Any) -> Unit)? = null,
) : UTSObject() {
    var success: ((AdapterState) -> Unit)? = null

    var fail: ((BleFail) -> Unit)? = null

    var complete: ((Any) -> Unit)? = null

    init {
        this.success = success
        this.fail = fail
        this.complete = complete
    }
}
