/*
 * Opens a GATT server for the given adapter through the BluetoothManager of the given context, by
 * looking up and invoking the manager's openGattServer method through reflection instead of calling
 * it directly.
 */
package com.xm.ble.compat

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothManager

object BleCompat {

    /**
     * 通过反射调用 context 的 BluetoothManager.openGattServer(Context, callback)，
     * 调用失败或返回类型不符时返回 null。
     */
    fun openGattServer(
        adapter: BluetoothAdapter,
        context: android.content.Context,
        callback: BluetoothGattServerCallback
    ): BluetoothGattServer? {
        return try {
            // getMethod matches only public methods, inherited ones included, whose parameter
            // types are exactly Context and the callback class.
            val manager = context.getSystemService(android.content.Context.BLUETOOTH_SERVICE) as BluetoothManager
            val m = manager.javaClass.getMethod(
                "openGattServer",
                android.content.Context::class.java,
                BluetoothGattServerCallback::class.java
            )
            m.invoke(manager, context, callback) as? BluetoothGattServer
        } catch (e: Exception) {
            null
        }
    }

}
