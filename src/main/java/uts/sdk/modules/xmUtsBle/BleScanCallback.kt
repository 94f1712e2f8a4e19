/*
 * Forwards scan results to handleScanResult inside main; a failed scan clears scanning and emits
 * an adapterState event.
 */
package uts.sdk.modules.xmUtsBle

import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult

open class BleScanCallback : ScanCallback() {

  @Suppress("OVERRIDE_DEPRECATION")
  override fun onScanResult(callbackType: Int, result: ScanResult?) {
    if (result == null) return
    main {
      handleScanResult(result)
    }
  }

  override fun onScanFailed(errorCode: Int) {
    scanning = false
    main {
      hub.emit("adapterState", AdapterState(true, false))
    }
  }

}
