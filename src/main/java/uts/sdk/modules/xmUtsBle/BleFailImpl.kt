/*
 * Builds a BLE error whose message is looked up by its code, with optional extra detail appended.
 */
package uts.sdk.modules.xmUtsBle

import io.dcloud.uniapp.UniError

class BleFailImpl(errCode: Number, extraMsg: String? = null) : UniError(), BleFail {
    override lateinit var errCode: Number
    init {
        this.errSubject = uniErrorSubject
        this.errCode = errCode
        // With no string for the code, the base message is empty. For example, extra "timeout"
        // then yields " | timeout". Null or empty extra text is skipped.
        var msg = (bleUniErrors.get(errCode) as String?) ?: ""
        if (extraMsg != null && extraMsg.length > 0) {
            msg += " | $extraMsg"
        }
        this.errMsg = msg
    }
}
