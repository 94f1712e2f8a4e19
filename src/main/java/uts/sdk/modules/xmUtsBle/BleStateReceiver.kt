/*
 * Receives the system's Bluetooth adapter state broadcasts and emits each as an adapterState
 * event: available while the adapter is on, discovering from the module's scanning flag.
 */
package uts.sdk.modules.xmUtsBle

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

open class BleStateReceiver : BroadcastReceiver() {

  override fun onReceive(context: Context?, intent: Intent?) {
    val state = intent?.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR) ?: return
    hub.emit("adapterState", AdapterState(state == BluetoothAdapter.STATE_ON, scanning))
  }

}
