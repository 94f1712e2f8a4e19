package uts.sdk.modules.xmUtsBle

import android.app.Activity
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Looper
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.ByteArrayOutputStream
import java.util.concurrent.TimeUnit

/** Plays the app runtime and the user for the BLE tests: an activity, granted permissions, Bluetooth on. */
@RunWith(RobolectricTestRunner::class)
abstract class BleTestBase {
    lateinit var app: Application
    lateinit var activity: Activity
    lateinit var adapter: BluetoothAdapter

    /** Everything the callbacks of a call or a listener received, in order, as "success", "fail", "complete", "event". */
    val calls = mutableListOf<Pair<String, Any?>>()

    @Before
    fun startHost() {
        app = RuntimeEnvironment.getApplication()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        UTSAndroid.setUniActivity(activity)
        adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adapter).setEnabled(true)
        grant(*ALL_PERMISSIONS)
        // The module keeps its state across tests in one sandbox: start each test from a closed adapter.
        closeBluetoothAdapter(null)
        listOf("adapterState", "deviceFound", "connState", "valueChange", "advState", "serverRead", "serverWrite", "serverConn")
            .forEach { hub.clear(it) }
        offBLECharacteristicString(null)
        receiverRegistered = false
    }

    fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun idleFor(ms: Long) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

    fun success(r: Any?) { calls.add("success" to r) }
    fun fail(e: BleFail) { calls.add("fail" to e) }
    fun complete(r: Any?) { calls.add("complete" to r) }
    fun event(r: Any?) { calls.add("event" to r) }

    fun kinds() = calls.map { it.first }

    fun failCode(): Number = (calls.first { it.first == "fail" }.second as BleFail).errCode

    /** A script function as the JS bridge hands it over: records its arguments under the given kind. */
    fun js(kind: String) = object : UTSCallback() {
        override fun invoke(vararg args: Any?): Any? {
            calls.add(kind to (if (args.size == 1) args[0] else args.toList()))
            return null
        }
    }

    fun device(mac: String, name: String? = null): BluetoothDevice {
        val device = adapter.getRemoteDevice(mac)
        shadowOf(device).setName(name)
        return device
    }

    /** A scan result whose advertisement carries flags, an optional local name and 16-bit service UUIDs. */
    fun scanResult(device: BluetoothDevice, localName: String? = null, vararg uuid16: Int): ScanResult {
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(2, 1, 6))
        if (localName != null) {
            val bytes = localName.toByteArray()
            out.write(bytes.size + 1)
            out.write(9)
            out.write(bytes)
        }
        if (uuid16.isNotEmpty()) {
            out.write(uuid16.size * 2 + 1)
            out.write(3)
            uuid16.forEach { out.write(it and 0xFF); out.write(it shr 8) }
        }
        return ScanResult(device, ScanRecord.parseFromBytes(out.toByteArray()), -50, 0)
    }

    companion object {
        val ALL_PERMISSIONS = arrayOf(
            "android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT",
            "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION",
        )
    }
}
