/*
 * Helpers for a BLE module that turn Android GATT services and characteristics into plain info
 * objects, build Android property and permission bit masks from string option arrays, hold
 * operations until service discovery, and stop advertising and the GATT server. buildServices
 * reads the services of ctx.gatt and calls charInfoOf for each characteristic. ensureDiscovered
 * either completes a PendingOp at once or queues it on ctx.discoverOps, and
 * ctx.discoveringServices makes sure only one discoverServices call is in flight. The stop
 * functions reset module-level state such as advertising, advertiseCallback, gattServer,
 * serverChars and serverValues.
 */
package uts.sdk.modules.xmUtsBle

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.AdvertiseSettings
import io.dcloud.uts.ArrayBuffer
import io.dcloud.uts.UTSArray
import io.dcloud.uts.numberEquals
import io.dcloud.uts.setTimeout
import kotlin.jvm.internal.Ref

// =====================================================================================
// 特征属性 / 权限位
// =====================================================================================

private val PROP_READ: Int = BluetoothGattCharacteristic.PROPERTY_READ
/**
 * These aliases of the Android flag constants let charInfoOf test masks with and, and let propMask
 * and permMask combine flags with or.
 */
private val PROP_WRITE_NO_RSP: Int = BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
private val PROP_WRITE: Int = BluetoothGattCharacteristic.PROPERTY_WRITE
private val PROP_NOTIFY: Int = BluetoothGattCharacteristic.PROPERTY_NOTIFY
private val PROP_INDICATE: Int = BluetoothGattCharacteristic.PROPERTY_INDICATE

private val PERM_READ: Int = BluetoothGattCharacteristic.PERMISSION_READ
private val PERM_WRITE: Int = BluetoothGattCharacteristic.PERMISSION_WRITE
private val PERM_READ_ENC: Int = BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED
private val PERM_READ_ENC_MITM: Int = BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED_MITM
private val PERM_WRITE_ENC: Int = BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED
private val PERM_WRITE_ENC_MITM: Int = BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED_MITM
private val PERM_WRITE_SIGNED: Int = BluetoothGattCharacteristic.PERMISSION_WRITE_SIGNED
private val PERM_WRITE_SIGNED_MITM: Int = BluetoothGattCharacteristic.PERMISSION_WRITE_SIGNED_MITM

// =====================================================================================
// 纯业务 helpers
// =====================================================================================

fun charInfoOf(ch: BluetoothGattCharacteristic): BluetoothCharacteristicInfo {
    // Each capability is read from this bit mask with and != 0, so properties 0x12 (READ 0x02 or
    // NOTIFY 0x10) reports read and notify as true and the rest as false.
    val p = ch.properties
    val descs = UTSArray<BluetoothDescriptorInfo>()
    // Descriptors carry only their UUID string, and they keep the order of ch.descriptors.
    for (di in 0 until ch.descriptors.size) {
        descs.push(BluetoothDescriptorInfo(uuidToStr(ch.descriptors[di].uuid)))
    }
    return BluetoothCharacteristicInfo(
        uuidToStr(ch.uuid),
        BleProperties(
            (p and PROP_READ) != 0,
            (p and PROP_WRITE) != 0,
            (p and PROP_WRITE_NO_RSP) != 0,
            (p and PROP_NOTIFY) != 0,
            (p and PROP_INDICATE) != 0
        ),
        descs
    )
}

fun buildServices(ctx: DeviceCtx, withChars: Boolean): BleServicesResult {
    // With no gatt connection the result is an empty services array, not a failure.
    val gatt = ctx.gatt ?: return BleServicesResult(UTSArray())
    val servs = UTSArray<BluetoothServiceInfo>()
    for (si in 0 until gatt.services.size) {
        val s = gatt.services[si]
        // chars stays null when withChars is false, so a caller can tell "characteristics not
        // requested" apart from a service with zero characteristics.
        var chars: UTSArray<BluetoothCharacteristicInfo>? = null
        if (withChars) {
            val arr = UTSArray<BluetoothCharacteristicInfo>()
            for (ci in 0 until s.characteristics.size) {
                arr.push(charInfoOf(s.characteristics[ci]))
            }
            chars = arr
        }
        servs.push(
            BluetoothServiceInfo(
                uuidToStr(s.uuid),
                s.type == BluetoothGattService.SERVICE_TYPE_PRIMARY,
                chars
            )
        )
    }
    return BleServicesResult(servs)
}

/** 确保 services 已发现；已发现则直接回复 op，否则排队并启动发现，启动失败回复失败。 */
fun ensureDiscovered(ctx: DeviceCtx, op: PendingOp) {
    val g = ctx.gatt
    // Without a gatt object the op fails at once with 9020008, and nothing is queued or started.
    if (g == null) {
        completeOp(op, false, null, BleFailImpl(9020008))
        return
    }
    // Any non-empty services list counts as already discovered, and the op succeeds with OK
    // without running discovery again.
    if (g.services.size > 0) {
        completeOp(op, true, OK, null)
        return
    }
    // The op is queued even when discovery is already running, so concurrent callers wait on the
    // same discovery, and the flag lets only the first caller start discoverServices.
    ctx.discoverOps.push(op)
    if (!ctx.discoveringServices) {
        ctx.discoveringServices = true
        try {
            ctx.gatt!!.discoverServices()
        } catch (e: Exception) {
            // The flag is cleared so that a later call can start discovery again, and this op
            // fails with 9020009 and the exception message.
            ctx.discoveringServices = false
            completeOp(op, false, null, BleFailImpl(9020009, e.message))
        }
    }
}

/**
 * A non-null value always wins over valueHex, and an empty hex string counts as absent, so the
 * result is null.
 */
fun resolveWriteValue(options: WriteValueOptions): ArrayBuffer? {
    val v = options.value
    if (v != null) {
        return v
    }
    val hex = options.valueHex
    if (hex != null && hex.length > 0) {
        return hexToBuffer(hex)
    }
    return null
}

// =====================================================================================
// 长字符串分段发送
// =====================================================================================

/** 计数加一，并按 splitInterval（默认 20ms）延时执行下一步。 */
private fun writeChunkTick(counter: Ref.ObjectRef<Number>, options: WriteStringOptions, pending: Ref.ObjectRef<(() -> Unit)?>, _i: Any?) {
    // The counter goes up before scheduling. pending.element is read only when the timer fires, so
    // the step assigned to it at that moment is the one that runs, and a null step runs nothing. A
    // null splitInterval falls back to 20 ms.
    counter.element = counter.element + 1
    setTimeout({ pending.element?.invoke() }, options.splitInterval ?: 20)
}

// =====================================================================================
// writeBLECharacteristicString / onBLECharacteristicString
// =====================================================================================

/** 把 onValueChange 的字节按 enc 解码为字符串，并附带原始 hex。 */
private fun onStringValueChange(user: (BLECharacteristicStringChangeRes) -> Unit, enc: String, o: Any?): Unit {
    // The cast expects a BLECharacteristicValueChangeRes, and any other type throws
    // ClassCastException. The same res.value yields both the decoded text and its hex form.
    val res = o as BLECharacteristicValueChangeRes
    user(
        BLECharacteristicStringChangeRes(
            res.deviceId,
            res.serviceId,
            res.characteristicId,
            decodeByEncoding(res.value, enc),
            bufferToHex(res.value)
        )
    )
}

// =====================================================================================
// Advertiser / GattServer 纯判定 helpers
// =====================================================================================

/** txPowerLevel 字符串 -> Android 发射功率常量，未知值按 high 处理。 */
fun mapTxPower(t: String?): Int {
    // Matching is exact and case-sensitive, so null, "High" or "ultralow" all fall through to
    // ADVERTISE_TX_POWER_HIGH.
    if (t == "ultraLow") {
        return AdvertiseSettings.ADVERTISE_TX_POWER_ULTRA_LOW
    }
    if (t == "low") {
        return AdvertiseSettings.ADVERTISE_TX_POWER_LOW
    }
    if (t == "medium") {
        return AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM
    }
    return AdvertiseSettings.ADVERTISE_TX_POWER_HIGH
}

// =====================================================================================
// Advertiser (BLE Peripheral) — SDK 自封广播
// =====================================================================================

/** 停止广播；重置状态 + emit(advState, false)。 */
fun stopAdvertiseInternal() {
    // stopAdvertising is called only when an adapter is available and a callback exists. The state
    // reset and the advState false event happen regardless, so a call while not advertising still
    // emits the event.
    val a = adapterOk()
    if (a != null && advertiseCallback != null) {
        a.bluetoothLeAdvertiser?.stopAdvertising(advertiseCallback!!)
    }
    advertising = false
    advertiseCallback = null
    hub.emit("advState", BleAdvertisingStateRes(false))
}

// =====================================================================================
// GattServer (BLE Peripheral 承载 GATT server) — SDK 自封
// =====================================================================================

/** 把 permissions string 数组转 Android PERMISSION_* 位掩码，默认 read | write。 */
fun permMask(perms: UTSArray<String>?): Int {
    // Only a null or empty array gets the read or write default. An array made only of unknown
    // names gives 0, for example, while ["read","writeEncrypted"] gives PERM_READ or
    // PERM_WRITE_ENC.
    if (perms == null || numberEquals(perms.length, 0)) {
        return PERM_READ or PERM_WRITE
    }
    var m = 0
    for (i in 0 until perms.length.toInt()) {
        val p = perms[i]
        // Each name matches at most one branch. Unknown names leave add null and are skipped, and
        // duplicates do no harm because or-ing the same bit twice changes nothing.
        var add: Int? = null
        if (p == "read") {
            add = PERM_READ
        }
        if (p == "write") {
            add = PERM_WRITE
        }
        if (p == "readEncrypted") {
            add = PERM_READ_ENC
        }
        if (p == "writeEncrypted") {
            add = PERM_WRITE_ENC
        }
        if (p == "readEncryptedMitm") {
            add = PERM_READ_ENC_MITM
        }
        if (p == "writeEncryptedMitm") {
            add = PERM_WRITE_ENC_MITM
        }
        if (p == "writeSigned") {
            add = PERM_WRITE_SIGNED
        }
        if (p == "writeSignedMitm") {
            add = PERM_WRITE_SIGNED_MITM
        }
        if (add != null) {
            m = m or add
        }
    }
    return m
}

/** properties string 数组转 Android PROPERTY_* 位掩码。 */
fun propMask(props: UTSArray<String>): Int {
    // Unlike permMask there is no default, so an empty array gives 0, and ["read","notify"] gives
    // 0x02 or 0x10, which is 0x12.
    var m = 0
    for (i in 0 until props.length.toInt()) {
        val p = props[i]
        var add: Int? = null
        if (p == "read") {
            add = PROP_READ
        }
        if (p == "write") {
            add = PROP_WRITE
        }
        if (p == "writeNoResponse") {
            add = PROP_WRITE_NO_RSP
        }
        if (p == "notify") {
            add = PROP_NOTIFY
        }
        if (p == "indicate") {
            add = PROP_INDICATE
        }
        if (add != null) {
            m = m or add
        }
    }
    return m
}

/** 关闭 server 并清空所有缓存；幂等。 */
fun stopServerInternal() {
    val s = gattServer
    if (s != null) {
        // Exceptions from clearServices or close are swallowed so that the reset below always
        // runs.
        try {
            s.clearServices()
            s.close()
        } catch (e: Exception) {
        }
    }
    // The fields are reset even when no server existed, which makes repeated calls harmless.
    gattServer = null
    serverCallback = null
    serverChars.clear()
    serverValues.clear()
}

/** 解析 ArrayBuffer 优先，否则 hex。 */
fun resolveServerValue(value: ArrayBuffer?, valueHex: String?): ArrayBuffer? {
    // This follows the same rule as resolveWriteValue: the buffer wins, and an empty hex string
    // returns null.
    if (value != null) {
        return value
    }
    if (valueHex != null && valueHex.length > 0) {
        return hexToBuffer(valueHex)
    }
    return null
}

// =====================================================================================
// 编解码能力暴露给 JS 侧
// =====================================================================================

/** UTF-8 字节 → String。 */
fun decodeUtf8ByJs(buffer: ArrayBuffer): String { return decodeUtf8(buffer) }

/** GBK 字节 → String。 */
fun decodeGBKByJs(buffer: ArrayBuffer): String { return decodeGBK(buffer) }

/** String → UTF-8 ArrayBuffer。 */
fun encodeUtf8ByJs(text: String): ArrayBuffer { return encodeUtf8(text) }

/** String → GBK ArrayBuffer。 */
fun encodeGBKByJs(text: String): ArrayBuffer { return encodeGBK(text) }

/** ArrayBuffer → hex 字符串。 */
fun bufferToHexByJs(value: ArrayBuffer): String { return bufferToHex(value) }

/** hex 字符串 → ArrayBuffer。 */
fun hexToBufferByJs(hex: String): ArrayBuffer { return hexToBuffer(hex) }

/** 字节数组 → ArrayBuffer。 */
fun bytesToBufferByJs(bytes: UTSArray<Number>): ArrayBuffer { return bytesToBuffer(bytes) }

/** ArrayBuffer → 字节数组。 */
fun bufferToBytesByJs(value: ArrayBuffer): UTSArray<Number> { return bufferToBytes(value) }
