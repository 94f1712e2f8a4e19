/*
 * Answers GATT server requests from remote devices and reports them as hub events. Characteristic
 * values are kept in serverValues under a service-and-characteristic key: write requests store the
 * bytes there and read requests serve them. A request is answered here only when no listener is
 * registered for its event at the time of the callback, and otherwise a listener is left to
 * respond. Descriptor requests raise no events and are always answered at once with success.
 */
package uts.sdk.modules.xmUtsBle

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothProfile
import io.dcloud.uts.ArrayBuffer
import io.dcloud.uts.UTSNumber
import io.dcloud.uts.numberEquals

open class BleGattServerCallback : BluetoothGattServerCallback() {

  override fun onConnectionStateChange(device: BluetoothDevice?, status: Int, newState: Int) {
    if (device == null) return
    val addr = safeAddress(device)
    // Any state other than connected counts as disconnected, and it is reported with an MTU of 0.
    val connected = (newState == BluetoothProfile.STATE_CONNECTED)
    main {
      hub.emit(
        "serverConn",
        GattServerConnectionRes(
          deviceId = addr,
          connected = connected,
          mtu = if (connected) 23 else 0,
        ),
      )
    }
  }

  /**
   * A changed MTU is reported as a connected state that carries the new size.
   */
  override fun onMtuChanged(device: BluetoothDevice?, mtu: Int) {
    if (device == null) return
    main {
      hub.emit(
        "serverConn",
        GattServerConnectionRes(deviceId = safeAddress(device), connected = true, mtu = UTSNumber.from(mtu)),
      )
    }
  }

  override fun onCharacteristicReadRequest(
    device: BluetoothDevice?,
    requestId: Int,
    offset: Int,
    characteristic: BluetoothGattCharacteristic?,
  ) {
    if (device == null || characteristic == null) return
    val svc = characteristic.getService()?.let { uuidToStr(it.getUuid()) } ?: ""
    val chr = uuidToStr(characteristic.getUuid())
    val opKeyStr = opKey(svc, chr)
    // gattServer is read once, so the check and the response below use the same server.
    val gs = gattServer
    main {
      val data = serverValues.get(opKeyStr)
      hub.emit(
        "serverRead",
        GattServerRequestRes(
          requestId = UTSNumber.from(requestId),
          deviceId = safeAddress(device),
          serviceId = svc,
          characteristicId = chr,
          offset = UTSNumber.from(offset),
          value = data,
          needConfirm = true,
        ),
      )
    }
    // 无订阅者：直接 sendResponse
    if (gs != null && numberEquals(hub.count("serverRead"), 0)) {
      // The listener count is taken on the callback thread, not inside main, and a missing value
      // is sent as a null payload. A long read gets the bytes from its offset on.
      val data = serverValues.get(opKeyStr)
      try {
        gs.sendResponse(
          device,
          requestId,
          BluetoothGatt.GATT_SUCCESS,
          offset,
          if (data != null) toByteArray(data).drop(offset).toByteArray() else null,
        )
      } catch (_: Exception) {
      }
    }
  }

  override fun onCharacteristicWriteRequest(
    device: BluetoothDevice?,
    requestId: Int,
    characteristic: BluetoothGattCharacteristic?,
    preparedWrite: Boolean,
    responseNeeded: Boolean,
    offset: Int,
    value: ByteArray?,
  ) {
    if (device == null || characteristic == null) return
    val svc = characteristic.getService()?.let { uuidToStr(it.getUuid()) } ?: ""
    val chr = uuidToStr(characteristic.getUuid())
    val opKeyStr = opKey(svc, chr)
    // A null payload is stored as an empty buffer, and it is stored before the event so a later
    // read request for the same key returns it. A long write's chunk at a nonzero offset is stored
    // after the stored bytes before that offset.
    val buf = if (value != null) fromByteArray(value) else ArrayBuffer(0)
    val stored = serverValues.get(opKeyStr)
    serverValues.set(
      opKeyStr,
      if (offset > 0 && stored != null) fromByteArray(toByteArray(stored).copyOf(offset) + toByteArray(buf)) else buf,
    )
    val gs = gattServer
    main {
      hub.emit(
        "serverWrite",
        GattServerRequestRes(
          requestId = UTSNumber.from(requestId),
          deviceId = safeAddress(device),
          serviceId = svc,
          characteristicId = chr,
          offset = UTSNumber.from(offset),
          value = buf,
          needConfirm = responseNeeded,
        ),
      )
    }
    // A response is sent only if the client asked for one and nobody listens to serverWrite.
    if (gs != null && responseNeeded && numberEquals(hub.count("serverWrite"), 0)) {
      try {
        gs.sendResponse(
          device,
          requestId,
          BluetoothGatt.GATT_SUCCESS,
          offset,
          null,
        )
      } catch (_: Exception) {
      }
    }
  }

  override fun onDescriptorWriteRequest(
    device: BluetoothDevice?,
    requestId: Int,
    descriptor: BluetoothGattDescriptor?,
    preparedWrite: Boolean,
    responseNeeded: Boolean,
    offset: Int,
    value: ByteArray?,
  ) {
    if (device == null || descriptor == null) return
    val gs = gattServer
    // Descriptor writes are accepted without storing the value.
    if (gs != null && responseNeeded) {
      try {
        gs.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, null)
      } catch (_: Exception) {
      }
    }
  }

  override fun onDescriptorReadRequest(
    device: BluetoothDevice?,
    requestId: Int,
    offset: Int,
    descriptor: BluetoothGattDescriptor?,
  ) {
    if (device == null || descriptor == null) return
    val gs = gattServer
    if (gs != null) {
      try {
        // The reply carries the descriptor's current value from the offset on, and no event is
        // raised.
        gs.sendResponse(
          device, requestId, BluetoothGatt.GATT_SUCCESS, offset, descriptor.getValue()?.drop(offset)?.toByteArray(),
        )
      } catch (_: Exception) {
      }
    }
  }

}
