/*
 * Holds a nullable requestPermissions flag and three nullable UTSCallback handlers; every field
 * may be left unset.
 */
package uts.sdk.modules.xmUtsBle

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class OpenBluetoothAdapterOptionsJSONObject : UTSJSONObject() {
    var requestPermissions: Boolean? = null
    var success: UTSCallback? = null
    var fail: UTSCallback? = null
    var complete: UTSCallback? = null
}
