/*
 * Takes a required array of service strings and optional callbacks, with success receiving a
 * BluetoothDevicesResult; init copies every constructor argument into its property.
 */
package uts.sdk.modules.xmUtsBle

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class GetConnectedDevicesOptions(
    services: UTSArray<String>,
    success: ((BluetoothDevicesResult) -> Unit)? = null,
    fail: ((BleFail) -> Unit)? = null,
    complete: ((Any) -> Unit)? = null,
) : UTSObject() {
    /**
     * services is non-nullable, but nothing here rejects an empty UTSArray.
     */
    @JsonNotNull
    var services: UTSArray<String>

    var success: ((BluetoothDevicesResult) -> Unit)? = null

    var fail: ((BleFail) -> Unit)? = null

    var complete: ((Any) -> Unit)? = null

    init {
        this.services = services
        this.success = success
        this.fail = fail
        this.complete = complete
    }
}
