/*
 * Holds one device's connection state: the GATT handle and its callback, connection flags, the
 * negotiated mtu, and the pending operations that wait on results.
 */
package uts.sdk.modules.xmUtsBle

import android.bluetooth.BluetoothGatt
import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray

open class DeviceCtx {
	open var deviceId: String = ""
	open var gatt: BluetoothGatt? = null
	open var callback: BleGattCallback? = null
	/**
	 * Starts at 23, the default ATT MTU in the Bluetooth standard.
	 */
	open var mtu: Number = 23
	open var connected: Boolean = false
	open var discoveringServices: Boolean = false
	open var connectTimerId: Number = 0
	open var connectOp: PendingOp? = null
	open var discoverOps: UTSArray<PendingOp> = UTSArray<PendingOp>()
	open var readOps: Map<String, PendingOp> = Map<String, PendingOp>()
	open var mtuOp: PendingOp? = null
	open var queue: SerialQueue = SerialQueue()
}
