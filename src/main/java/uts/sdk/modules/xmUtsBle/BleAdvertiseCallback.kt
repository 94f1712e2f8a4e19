/*
 * Turns the platform advertise callbacks into optional Kotlin lambdas and broadcasts each start
 * result as an advState event.
 */
package uts.sdk.modules.xmUtsBle

import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseSettings
import io.dcloud.uts.UTSNumber

open class BleAdvertiseCallback : AdvertiseCallback() {
    var onStarted: (() -> Unit)? = null
    var onStartErr: ((errCode: Number) -> Unit)? = null
    var onStopped: (() -> Unit)? = null
    override fun onStartSuccess(settingsInEffect: AdvertiseSettings) {
        // The shared advertising flag is set before the block is handed to main, so the flag
        // changes even if that block runs later.
        advertising = true
        main {
            this.onStarted?.invoke()
            hub.emit("advState", BleAdvertisingStateRes(isAdvertising = true))
        }
    }
    override fun onStartFailure(errorCode: Int) {
        advertising = false
        // Converts the platform error code to a UTS number here, outside the block, for the error
        // lambda.
        val errCode = UTSNumber.from(errorCode)
        main {
            this.onStartErr?.invoke(errCode)
            hub.emit("advState", BleAdvertisingStateRes(isAdvertising = false))
        }
    }
}
