/*
 * Builds a BLE error whose message is looked up by its code, with optional extra detail appended.
 */
package uts.sdk.modules.xmUtsBle

import io.dcloud.uniapp.UniError

class BleFailImpl(errCode: Number, errMsg: String? = null) : UniError(), BleFail {
    override lateinit var errCode: Number
    init {
        this.errSubject = UniErrorSubject
        this.errCode = errCode
        // With no string for the code, the base message is empty. For example, extra "timeout"
        // then yields " | timeout". Null or empty extra text is skipped.
        var msg = BleUniErrors.get(errCode) ?: ""
        if (errMsg != null && errMsg.length > 0) {
            msg += " | $errMsg"
        }
        this.errMsg = msg
    }
}
