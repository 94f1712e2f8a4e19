/*
 * Opens a GATT server on the given adapter by looking up and invoking its openGattServer method
 * through reflection instead of calling it directly.
 */
package com.xm.ble.compat

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback

object BleCompat {

    /**
     * 通过反射调用 BluetoothAdapter.openGattServer(Context, callback)，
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
            val m = adapter.javaClass.getMethod(
                "openGattServer",
                android.content.Context::class.java,
                BluetoothGattServerCallback::class.java
            )
            m.invoke(adapter, context, callback) as? BluetoothGattServer
        } catch (e: Exception) {
            null
        }
    }

}
