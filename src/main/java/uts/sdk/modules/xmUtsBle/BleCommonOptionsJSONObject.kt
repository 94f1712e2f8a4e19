/*
 * JSON-object counterpart of the common options, with all three callbacks as untyped UTSCallback
 * values.
 */
package uts.sdk.modules.xmUtsBle

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class BleCommonOptionsJSONObject: UTSJSONObject() {
    var success: UTSCallback? = null
    var fail: UTSCallback? = null
    var complete: UTSCallback? = null
}
