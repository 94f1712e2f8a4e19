/*
 * Handles Android GATT client callbacks for the device named by deviceId. It settles the pending
 * operations kept in that device's context from devices. Every callback looks the context up
 * again, so an unregistered device is ignored, or has its link closed. Results are applied inside
 * main blocks, and connection states and value changes go out as hub events.
 */
package uts.sdk.modules.xmUtsBle

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSNumber
import io.dcloud.uts.clearTimeout
import io.dcloud.uts.compareTo
import io.dcloud.uts.inc
import io.dcloud.uts.numberEquals

open class BleGattCallback(
  var deviceId: String,
) : BluetoothGattCallback() {

  override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
    // An unregistered device has its BluetoothGatt closed so the link is not left open, and any
    // close error is ignored.
    val ctx = devices.get(deviceId) ?: run {
      // 未注册即关闭
      try {
        gatt.close()
      } catch (_: Exception) {
      }
      return
    }
    when (newState) {
      BluetoothProfile.STATE_CONNECTED -> {
        ctx.connected = true
        // A zero id means no timer is pending; a live timer is cancelled and reset so it cannot
        // run after the connect has already succeeded.
        if (!numberEquals(ctx.connectTimerId, 0)) {
          clearTimeout(ctx.connectTimerId)
          ctx.connectTimerId = 0
        }
        main {
          completeOp(ctx.connectOp, true, OK, null)
          ctx.connectOp = null
          hub.emit("connState", BLEConnectionStateRes(deviceId = deviceId, connected = true))
        }
      }
      BluetoothProfile.STATE_DISCONNECTED -> {
        main {
          // connected is read before it is cleared, so the disconnected event goes out only after
          // an earlier connected state; a first connect that fails emits nothing.
          val wasConnected = ctx.connected
          ctx.connected = false
          try {
            ctx.gatt?.close()
          } catch (_: Exception) {
          }
          ctx.gatt = null
          ctx.callback = null
          // 在途 connect 以 “connect fail/disconnected” 处理
          completeOp(
            ctx.connectOp, false, null,
            BleFailImpl(errCode = 9020007, errMsg = "status ${status}")
          )
          ctx.connectOp = null
          failAllOps(ctx, BleFailImpl(errCode = 9020008))
          if (wasConnected) {
            hub.emit("connState", BLEConnectionStateRes(deviceId = deviceId, connected = false))
          }
        }
      }
    }
  }

  override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
    val ctx = devices.get(deviceId) ?: return
    main {
      ctx.discoveringServices = false
      if (status == BluetoothGatt.GATT_SUCCESS) {
        var op_idx: Number = 0
        // Every waiter queued during discovery gets the same result, and with none queued the loop
        // does nothing. The list is replaced afterwards so each waiter completes only once.
        while (op_idx < ctx.discoverOps.length) {
          completeOp(ctx.discoverOps.get(op_idx), true, OK, null)
          op_idx++
        }
      } else {
        val err = BleFailImpl(errCode = 9020009, errMsg = "discover status ${status}")
        var op_idx: Number = 0
        while (op_idx < ctx.discoverOps.length) {
          completeOp(ctx.discoverOps.get(op_idx), false, null, err)
          op_idx++
        }
      }
      ctx.discoverOps = UTSArray<PendingOp>()
    }
  }

  @Suppress("OVERRIDE_DEPRECATION")
  override fun onCharacteristicRead(
    gatt: BluetoothGatt,
    characteristic: BluetoothGattCharacteristic,
    status: Int,
  ) {
    val ctx = devices.get(deviceId) ?: return
    val svc = characteristic.getService()?.let { uuidToStr(it.getUuid()) } ?: ""
    val chr = uuidToStr(characteristic.getUuid())
    // The read waiter is matched by service and characteristic, and it is taken out before main so
    // a repeat callback for the same key finds nothing.
    val op_key = opKey(svc, chr)
    val op = ctx.readOps.get(op_key)
    ctx.readOps.delete(op_key)
    main {
      if (status == BluetoothGatt.GATT_SUCCESS) {
        // A successful read is also broadcast as a value change before the waiter completes.
        emitValueChange(deviceId, svc, chr, fromByteArray(characteristic.getValue()))
        completeOp(op, true, OK, null)
      } else {
        completeOp(op, false, null, BleFailImpl(errCode = 9020011, errMsg = "status ${status}"))
      }
    }
  }

  @Suppress("OVERRIDE_DEPRECATION")
  override fun onCharacteristicWrite(
    gatt: BluetoothGatt,
    characteristic: BluetoothGattCharacteristic?,
    status: Int,
  ) {
    val ctx = devices.get(deviceId) ?: return
    main {
      ctx.queue.running = false
      // Writes carry no key, so the result belongs to whichever queue entry was started last.
      val op = ctx.queue.lastStarted
      if (status == BluetoothGatt.GATT_SUCCESS) {
        if (op != null) completeOp(makeSimpleOp(op), true, OK, null)
      } else {
        if (op != null) completeOp(
          makeSimpleOp(op), false, null, BleFailImpl(errCode = 9020012, errMsg = "status ${status}")
        )
      }
      // running and lastStarted are both cleared before pumpQueue, so the queue sees itself idle
      // when it picks the next entry.
      ctx.queue.lastStarted = null
      pumpQueue(ctx)
    }
  }

  @Suppress("OVERRIDE_DEPRECATION")
  override fun onCharacteristicChanged(
    gatt: BluetoothGatt,
    characteristic: BluetoothGattCharacteristic,
  ) {
    val svc = characteristic.getService()?.let { uuidToStr(it.getUuid()) } ?: ""
    val chr = uuidToStr(characteristic.getUuid())
    // Notifications need no registered device: the bytes are converted here and emitted for
    // deviceId.
    val buf = fromByteArray(characteristic.getValue())
    main {
      emitValueChange(deviceId, svc, chr, buf)
    }
  }

  @Suppress("OVERRIDE_DEPRECATION")
  override fun onDescriptorRead(
    gatt: BluetoothGatt,
    descriptor: BluetoothGattDescriptor?,
    status: Int,
  ) {
    // 当前未使用
  }

  @Suppress("OVERRIDE_DEPRECATION")
  override fun onDescriptorWrite(
    gatt: BluetoothGatt,
    descriptor: BluetoothGattDescriptor,
    status: Int,
  ) {
    val ctx = devices.get(deviceId) ?: return
    main {
      ctx.queue.running = false
      val op = ctx.queue.lastStarted
      if (op != null) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
          completeOp(makeSimpleOp(op), true, OK, null)
        } else {
          completeOp(
            makeSimpleOp(op), false, null, BleFailImpl(errCode = 9020013, errMsg = "descriptor status ${status}")
          )
        }
      }
      ctx.queue.lastStarted = null
      pumpQueue(ctx)
    }
  }

  @Suppress("OVERRIDE_DEPRECATION")
  override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
    val ctx = devices.get(deviceId) ?: return
    main {
      val op = ctx.mtuOp
      // The MTU waiter is cleared before completion so only one callback settles it, and on
      // success the negotiated size is also kept in ctx.mtu.
      ctx.mtuOp = null
      if (status == BluetoothGatt.GATT_SUCCESS) {
        ctx.mtu = UTSNumber.from(mtu)
        completeOp(op, true, BleMTUResult(deviceId = deviceId, mtu = UTSNumber.from(mtu)), null)
      } else {
        completeOp(op, false, null, BleFailImpl(errCode = 9020014, errMsg = "status ${status}"))
      }
    }
  }
}
