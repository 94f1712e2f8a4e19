/*
 * Holds optional success, fail and complete callbacks. Only fail receives a typed BleFail.
 */
package uts.sdk.modules.xmUtsBle

import io.dcloud.uts.UTSObject

open class BleCommonOptions(
    var success: ((result: Any?) -> Unit)? = null,
    var fail: ((error: BleFail) -> Unit)? = null,
    var complete: ((result: Any?) -> Unit)? = null
): UTSObject()
