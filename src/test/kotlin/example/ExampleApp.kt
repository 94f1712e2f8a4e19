package example

import android.app.Activity
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Looper
import com.google.zxing.BarcodeFormat
import com.google.zxing.client.j2se.MatrixToImageWriter
import com.google.zxing.qrcode.QRCodeWriter
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uts.sdk.modules.xmUtsBle.BluetoothDevicesResult
import uts.sdk.modules.xmUtsBle.OpenBluetoothAdapterOptionsJSONObject
import uts.sdk.modules.xmUtsBle.StartDiscoveryOptionsJSONObject
import uts.sdk.modules.xmUtsBle.GetAllDevicesOptionsJSONObject
import uts.sdk.modules.xmUtsBle.getBluetoothDevicesByJs
import uts.sdk.modules.xmUtsBle.onBluetoothDeviceFoundByJs
import uts.sdk.modules.xmUtsBle.openBluetoothAdapterByJs
import uts.sdk.modules.xmUtsBle.startBluetoothDevicesDiscoveryByJs
import uts.sdk.modules.xtfScanqrcode.ScanConfigJSONObject
import uts.sdk.modules.xtfScanqrcode.openScanByJs
import java.io.File

/**
 * The example of how the app calls the plug-ins: it plays the app runtime under Robolectric and
 * calls the ByJs entry points as the JavaScript bridge does. It prints; it checks nothing.
 * Run: mvn -B test -Dtest=ExampleApp
 */
@RunWith(RobolectricTestRunner::class)
class ExampleApp {
    /** A script function: prints what it is called with. */
    private fun script(name: String, show: (Array<out Any?>) -> String = { it.joinToString() }) = object : UTSCallback() {
        override fun invoke(vararg args: Any?): Any? {
            println("$name: ${show(args)}")
            return null
        }
    }

    private fun devices(args: Array<out Any?>) = (args[0] as BluetoothDevicesResult).devices
        .joinToString { "${it.deviceId} name=${it.name} RSSI=${it.RSSI} services=${it.serviceUUIDs}" }

    @Test
    fun run() {
        // The runtime starts the app's activity and hands it over; the user allows Bluetooth at the prompt.
        val app = RuntimeEnvironment.getApplication()
        UTSAndroid.setUniActivity(Robolectric.buildActivity(Activity::class.java).setup().get())
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION",
            "android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT")
        val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adapter).setEnabled(true)

        // BLE: open the adapter, listen, discover.
        openBluetoothAdapterByJs(OpenBluetoothAdapterOptionsJSONObject().apply { success = script("openBluetoothAdapter success") })
        onBluetoothDeviceFoundByJs(script("onBluetoothDeviceFound", ::devices))
        startBluetoothDevicesDiscoveryByJs(StartDiscoveryOptionsJSONObject().apply { success = script("startBluetoothDevicesDiscovery success") })

        // A stand-in peripheral advertises its name and the Environmental Sensing service (0x181A).
        val peripheral = adapter.getRemoteDevice("C0:FF:EE:00:00:01")
        val advertisement = byteArrayOf(2, 1, 6, 8, 9) + "Thermo1".toByteArray() + byteArrayOf(3, 3, 0x1A, 0x18)
        shadowOf(adapter.bluetoothLeScanner).activeScans.single().scanCallback()!!
            .onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(peripheral, ScanRecord.parseFromBytes(advertisement), -60, 0))
        getBluetoothDevicesByJs(GetAllDevicesOptionsJSONObject().apply { success = script("getBluetoothDevices", ::devices) })

        // Scanner: the camera sees a frame holding a QR code.
        val frame = File.createTempFile("frame", ".png").apply { deleteOnExit() }
        MatrixToImageWriter.writeToPath(QRCodeWriter().encode("https://example.com/device/42", BarcodeFormat.QR_CODE, 240, 240), "PNG", frame.toPath())
        System.setProperty("mnscan.frames", frame.path)
        openScanByJs(ScanConfigJSONObject().apply {
            success = script("openScan success")
            imageCallback = script("openScan imageCallback")
        })
        shadowOf(Looper.getMainLooper()).idle()
    }
}
