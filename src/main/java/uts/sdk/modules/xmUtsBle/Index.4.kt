/*
 * Holds the Bluetooth LE module's shared top-level state and helpers: conversions between
 * ArrayBuffer, hex strings, number arrays and ByteArray; UUID normalization; adapter lookup; and
 * success/fail/complete dispatch. Every byte conversion goes through a Uint8Array view. UUIDs pass
 * through expandUuid before they are compared or used as keys, so short and full forms match. The
 * maps and flags for scanning, devices, advertising and the GATT server are mutable package
 * globals that every caller shares. main picks the thread that work runs on, and ensureReceiver
 * registers the adapter-state broadcast receiver at most once.
 */
package uts.sdk.modules.xmUtsBle

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import io.dcloud.uts.*
import io.dcloud.uts.ArrayBuffer
import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSRegExp
import io.dcloud.uts.Uint8Array

import java.nio.ByteBuffer
import java.util.UUID

val OK: UTSJSONObject = UTSJSONObject("errMsg" to "ok")

val devices = Map<String, DeviceCtx>()

var scanning = false

var allowDuplicates = false

/** 扫描时的设备名前缀过滤。 */
var namePrefixFilter: String = ""

val foundDevices = Map<String, BluetoothDeviceInfo>()

var discoveredOnce = Map<String, Boolean>()

/** 运行中的扫描回调。 */
var scanCallback: BleScanCallback? = null

/**
 * Each byte becomes two characters from HEX_CHARS, high nibble first, so the result is twice the
 * byte count long. An empty buffer gives an empty string.
 */
fun bufferToHex(value: ArrayBuffer): String {
	val u8 = Uint8Array(value)
	var hex = ""
	var i: Number = 0
	while (i < u8.length) {
		val b = u8[i] ?: 0
		hex += HEX_CHARS.charAt((b shr 4) and 0x0F)
		hex += HEX_CHARS.charAt(b and 0x0F)
		i = i.inc()
	}
	return hex
}

/** hex 字符串（忽略空格/中划线）→ ArrayBuffer。 */
fun hexToBuffer(hex: String): ArrayBuffer {
	// Whitespace and hyphens are removed everywhere in the string before parsing, so "0A 0B" and
	// "0a-0b" give the same bytes.
	val s = hex.replace(UTSRegExp("[\\s-]", "g"), "")
	val len = s.length
	// 奇数长度补前导 0
	val norm = if (len % 2 != 0) "0$s" else s
	// For example, "abc" is padded to "0abc" and gives the two bytes 0x0a and 0xbc.
	val out = Uint8Array(norm.length / 2)
	var i: Number = 0
	while (i < out.length) {
		// The character is lowercased before lookup, so uppercase digits match. A character that
		// is not found gives -1 and becomes a 0 nibble rather than an error.
		val hi = HEX_CHARS.indexOf((norm.charAt(i * 2) ?: "").toLowerCase())
		val lo = HEX_CHARS.indexOf((norm.charAt(i * 2 + 1) ?: "").toLowerCase())
		out[i] = (if (hi < 0) 0 else hi).shl(4) or (if (lo < 0) 0 else lo)
		i = i.inc()
	}
	return out.buffer!!
}

/** UTSArray<number> → ArrayBuffer。 */
fun bytesToBuffer(bytes: UTSArray<Number>): ArrayBuffer {
	val out = Uint8Array(bytes.length)
	var i: Number = 0
	while (i < bytes.length) {
		val b = bytes[i] ?: 0
		// Only the low 8 bits are kept, so 256 stores 0 and -1 stores 255.
		out[i] = b and 0xFF
		i = i.inc()
	}
	return out.buffer!!
}

/** ArrayBuffer → UTSArray<number>。 */
fun bufferToBytes(value: ArrayBuffer): UTSArray<Number> {
	val u8 = Uint8Array(value)
	var out = UTSArray<Number>()
	var i: Number = 0
	while (i < u8.length) {
		out.push(u8[i] ?: 0)
		i = i.inc()
	}
	return out
}

/** 按 size 切分数据包。 */
fun splitBuffer(value: ArrayBuffer, size: Number): UTSArray<ArrayBuffer> {
	val out = UTSArray<ArrayBuffer>()
	// size 是单包最大载荷字节数
	if (size <= 0) {
		out.push(value)
		return out
	}
	val u8 = Uint8Array(value)
	var offset: Number = 0
	while (offset < u8.length) {
		val remaining = u8.length - offset
		// For example, 45 bytes with a size of 20 give chunks of 20, 20 and 5.
		val chunk = if (remaining > size) size else remaining
		val sub = Uint8Array(chunk)
		var i: Number = 0
		while (i < chunk) {
			sub[i] = u8[offset + i] ?: 0
			i = i.inc()
		}
		out.push(sub.buffer!!)
		offset = offset + chunk
	}
	return out
}

// ================= Helpers =================

/** 将 16 位 / 32 位短 UUID 或完整 UUID 转为标准 UUID 字符串。 */
fun expandUuid(uuid: String): String {
	val clean = uuid.replace(UTSRegExp("-", "g"), "").toLowerCase()
	// A 4-digit short UUID is placed into the Bluetooth base UUID, so "180D" becomes
	// "0000180d-0000-1000-8000-00805f9b34fb". Any length other than 4, 8 or 32 is returned
	// lowercased with its hyphens removed.
	if (clean.length == 4) return "0000$clean-0000-1000-8000-00805f9b34fb"
	if (clean.length == 8) return "$clean-0000-1000-8000-00805f9b34fb"
	if (clean.length == 32) {
		return (clean.substring(0, 8) ?: "") + "-" +
			(clean.substring(8, 12) ?: "") + "-" +
			(clean.substring(12, 16) ?: "") + "-" +
			(clean.substring(16, 20) ?: "") + "-" +
			(clean.substring(20, 32) ?: "")
	}
	return clean
}

/**
 * The comparison ignores case and hyphens and accepts short forms, so "180D" equals its full
 * 36-character form.
 */
fun uuidEquals(a: String, b: String): Boolean = expandUuid(a) == expandUuid(b)

/** Client Characteristic Configuration Descriptor。 */
val CCCD = "00002902-0000-1000-8000-00805f9b34fb"

val PROP_READ = BluetoothGattCharacteristic.PROPERTY_READ
val PROP_WRITE_NO_RSP = BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
val PROP_WRITE = BluetoothGattCharacteristic.PROPERTY_WRITE
val PROP_NOTIFY = BluetoothGattCharacteristic.PROPERTY_NOTIFY
val PROP_INDICATE = BluetoothGattCharacteristic.PROPERTY_INDICATE

val PERM_READ = BluetoothGattCharacteristic.PERMISSION_READ
val PERM_WRITE = BluetoothGattCharacteristic.PERMISSION_WRITE
val PERM_READ_ENC = BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED
val PERM_READ_ENC_MITM = BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED_MITM
val PERM_WRITE_ENC = BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED
val PERM_WRITE_ENC_MITM = BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED_MITM
val PERM_WRITE_SIGNED = BluetoothGattCharacteristic.PERMISSION_WRITE_SIGNED
val PERM_WRITE_SIGNED_MITM = BluetoothGattCharacteristic.PERMISSION_WRITE_SIGNED_MITM

val hub = EventHub()

fun getAdapter(): BluetoothAdapter? {
	val ctx = UTSAndroid.getAppContext() ?: return null
	val mgr = ctx.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager? ?: return null
	return mgr.adapter
}

/**
 * Returns null both when no adapter exists and when it is disabled, so callers cannot tell these
 * two cases apart.
 */
fun adapterOk(): BluetoothAdapter? {
	val a = getAdapter() ?: return null
	if (!a.isEnabled) return null
	return a
}

/**
 * The same BleFailImpl goes to fail and then to complete.
 */
inline fun callFail(fail: ((BleFail) -> Unit)?, complete: ((Any) -> Unit)?, code: Number, msg: String? = null) {
	val e = BleFailImpl(code, msg)
	fail?.invoke(e)
	complete?.invoke(e)
}

/**
 * success runs before complete, and both receive the same res.
 */
inline fun callSuccess(success: ((Any) -> Unit)?, complete: ((Any) -> Unit)?, res: Any) {
	success?.invoke(res)
	complete?.invoke(res)
}

fun uuidToStr (u: UUID): String {
  return u.toString().toLowerCase()
}

fun toByteArray (value: ArrayBuffer): ByteArray {
  val buf = value.toByteBuffer()
  buf.rewind()
  return buf.array()
}

/**
 * Each Number is cut to its low 8 bits, so 0x101 is written as 1.
 */
fun twoBytes (a: Number, b: Number): ByteArray {
  return ByteBuffer.allocate(2).put(a.toByte()).put(b.toByte()).array()
}

fun fromByteArray (bytes: ByteArray?): ArrayBuffer {
  // A null array gives an empty buffer rather than an error.
  if (bytes == null) return ArrayBuffer(0)
  val bb = ByteBuffer.wrap(bytes)
  return ArrayBuffer.fromByteBuffer(bb)
}

/** 以 "服务UUID|特征UUID" 作为键。 */
fun opKey (serviceId: String, characteristicId: String): String {
  // Because both IDs are expanded, short and full UUIDs for the same characteristic produce the
  // same key.
  return expandUuid(serviceId) + "|" + expandUuid(characteristicId)
}

/**
 * A null op does nothing. The caller must pass a non-null res when ok is true and a non-null err
 * when it is false. Each value goes to the matching callback and then to complete.
 */
fun completeOp (op: PendingOp?, ok: Boolean, res: Any?, err: BleFailImpl?) {
  if (op == null) return
  if (ok) {
    op.success?.invoke(res!!)
    op.complete?.invoke(res!!)
  } else {
    op.fail?.invoke(err!!)
    op.complete?.invoke(err!!)
  }
}

fun makeOp (success: ((Any) -> Unit)?, fail: ((BleFailImpl) -> Unit)?, complete: ((Any) -> Unit)?): PendingOp {
  val op = PendingOp()
  op.success = success
  op.fail = fail
  op.complete = complete
  return op
}

/** server 端特征表。 */
var serverChars = Map<String, BluetoothGattCharacteristic>()

var serverValues = Map<String, ArrayBuffer>()

var serverCallback: BleGattServerCallback? = null

var gattServer: BluetoothGattServer? = null

var advertising = false

var advertiseCallback: BleAdvertiseCallback? = null

// ================= Async helpers =================
//
// 统一的主线程调度入口：有 Activity 时在 UI 线程执行，否则直接执行。

fun main(fn: () -> Unit) {
	// If an Activity exists, fn runs on the UI thread, possibly after main returns. Otherwise it
	// runs at once on the caller's thread.
	val act = UTSAndroid.getUniActivity()
	if (act != null) { act.runOnUiThread(fn) } else { fn() }
}

// ================= Adapter state watcher =================

val stateReceiver = BleStateReceiver()

var receiverRegistered = false

fun ensureReceiver() {
	// The flag makes repeat calls no-ops. When there is no app context, the function returns
	// without setting the flag, so a later call tries again.
	if (receiverRegistered) return
	val ctx = UTSAndroid.getAppContext() ?: return
	ctx.registerReceiver(
		stateReceiver,
		IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
	)
	receiverRegistered = true
}

fun requestEnableDialog() {
	try {
		// With an Activity, the enable request starts from it directly. Starting from the app
		// context needs FLAG_ACTIVITY_NEW_TASK, because that context is not an Activity. Any
		// exception, including a missing app context, ends the call silently.
		val enableIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
		val act = UTSAndroid.getUniActivity()
		if (act != null) {
			act.startActivity(enableIntent)
		} else {
			enableIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
			UTSAndroid.getAppContext()!!.startActivity(enableIntent)
		}
	} catch (_: Exception) {
		// 静默失败
	}
}
