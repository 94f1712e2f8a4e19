/*
 * Exercises the BLE module's peripheral side under Robolectric: advertising, building the GATT
 * server, answering read and write requests, connection and MTU events, and notifications. Each
 * test calls the module either through its Kotlin entry points or through the ByJs variants, which
 * take UTSCallback objects built by js(). It then checks the shared calls list from BleTestBase
 * together with Robolectric shadows of the LE advertiser and the GATT server. startServer installs
 * a fixed 180D service and clears calls, so later assertions see only the callbacks that follow
 * it.
 */
package uts.sdk.modules.xmUtsBle

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.AdvertiseCallback
import android.os.ParcelUuid
import io.dcloud.uts._uA
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.util.UUID

class BlePeripheralTest : BleTestBase() {
    /**
     * MAC of the remote central used in the request and connection tests; the results' deviceId is
     * compared against it.
     */
    private val central = "11:22:33:44:55:66"

    /**
     * The shadow's lastAdvertisingData shows what the module last handed to the platform
     * advertiser.
     */
    private fun advertiser() = shadowOf(adapter.bluetoothLeAdvertiser)

    /**
     * Keeps only the listener's entries and casts each one, so it assumes every event payload in
     * calls is a BleAdvertisingStateRes.
     */
    private fun advStates() = calls.filter { it.first == "event" }.map { (it.second as BleAdvertisingStateRes).isAdvertising }

    @Test
    fun advertiseServicesAndManufacturerData() {
        // The listener is registered before starting, so the state change caused by the start is
        // recorded.
        onBLEAdvertisingStateChangeByJs(js("event"))
        startBLEAdvertisingByJs(AdvertiseOptionsJSONObject().apply {
            // Only 180D reaches the advertisement (checked below), so the unparseable "bad" entry
            // is dropped without a fail callback.
            serviceUUIDs = _uA("180D", "bad")
            // The first two bytes are the little-endian company ID: 34 12 gives key 0x1234, and
            // the remaining byte AA is the data stored under it.
            manufacturerData = hexToBuffer("3412aa")
            txPower = "low"
            success = js("success")
        })
        // Success and the state event are checked only after the main looper runs, and success
        // comes before the event.
        idle()
        assertEquals(listOf("success", "event"), kinds())
        assertEquals(listOf(true), advStates())
        val data = advertiser().lastAdvertisingData
        // A 16-bit UUID is expanded into the Bluetooth base UUID.
        assertEquals(listOf(ParcelUuid.fromString("0000180d-0000-1000-8000-00805f9b34fb")), data.serviceUuids)
        assertArrayEquals(byteArrayOf(0xAA.toByte()), data.manufacturerSpecificData.get(0x1234))

        calls.clear()
        // Stopping reports the state event before success, the reverse of the start order, and
        // this is checked without idling.
        stopBLEAdvertisingByJs(BleCommonOptionsJSONObject().apply { success = js("success") })
        assertEquals(listOf("event", "success"), kinds())
        assertEquals(listOf(false), advStates())
        calls.clear()
        // Stopping when nothing is advertising still succeeds and raises no second state event.
        stopBLEAdvertising(BleCommonOptions(::success))
        assertEquals(listOf("success"), kinds())
    }

    @Test
    fun startingAgainReplacesTheAdvertisement() {
        // The second start comes with no stop in between; both report success, only 180F is
        // advertised afterwards, and the module's advertising flag stays true.
        startBLEAdvertising(AdvertiseOptions(serviceUUIDs = _uA("180D"), scanResponseData = hexToBuffer("ffff01"), success = ::success))
        idle()
        startBLEAdvertising(AdvertiseOptions(serviceUUIDs = _uA("180F"), success = ::success))
        idle()
        assertEquals(listOf("success", "success"), kinds())
        assertEquals(listOf(ParcelUuid.fromString(expandUuid("180F"))), advertiser().lastAdvertisingData.serviceUuids)
        assertEquals(true, advertising)
    }

    @Test
    fun advertisingErrors() {
        // The three failures are expected in this order: raw advertiseData "0201" gives 9020019,
        // missing multiple-advertisement support gives 9020017, and the oversized payload gives
        // 9020016.
        startBLEAdvertising(AdvertiseOptions(advertiseData = hexToBuffer("0201"), fail = ::fail))
        // Support is switched off for the next call only, so the third call reaches the platform
        // advertiser.
        shadowOf(adapter).setIsMultipleAdvertisementSupported(false)
        startBLEAdvertising(AdvertiseOptions(fail = ::fail))
        shadowOf(adapter).setIsMultipleAdvertisementSupported(true)
        // The adapter's long name and a full UUID do not fit the 31 bytes.
        startBLEAdvertising(AdvertiseOptions(serviceUUIDs = _uA("12345678-1234-1234-1234-123456789abc"), includeDeviceName = true, fail = ::fail))
        idle()
        assertEquals(listOf(9020019, 9020017, 9020016), calls.map { (it.second as BleFail).errCode })
        // The platform's failure code is passed through in the message text.
        assertEquals("start advertising failed | android errorCode ${AdvertiseCallback.ADVERTISE_FAILED_DATA_TOO_LARGE}", (calls[2].second as BleFail).errMsg)
    }

    /**
     * 2A37 has read and notify, an initial value of 01 and no explicit permissions; 2A38 has
     * write, writeNoResponse and indicate, with writeEncrypted as its only permission.
     */
    private fun startServer() {
        startGattServer(StartGattServerOptions(_uA(ServerServiceDef("180D", _uA(
            ServerCharacteristicDef("2A37", _uA("read", "notify"), null, hexToBuffer("01")),
            ServerCharacteristicDef("2A38", _uA("write", "writeNoResponse", "indicate"), _uA("writeEncrypted"))
        ))), ::success, ::fail))
        calls.clear()
    }

    /**
     * Throws when the module holds no server.
     */
    private fun server(): BluetoothGattServer = gattServer!!

    /**
     * Characteristics are looked up by opKey built from the short service and characteristic IDs.
     */
    private fun char(short: String) = serverChars.get(opKey("180D", short))!!

    @Test
    fun gattServerBuildsItsServices() {
        // This first server, with service 180F, is replaced by startServer below; the test expects
        // the old one to be closed and only 180D to remain.
        startGattServerByJs(StartGattServerOptionsJSONObject().apply {
            services = _uA(ServerServiceDef("180F", _uA(ServerCharacteristicDef("2A19", _uA("read")))))
            success = js("success")
        })
        assertEquals(listOf("success"), kinds())
        val old = server()
        startServer()
        assertEquals(true, shadowOf(old).isClosed)
        assertEquals(listOf(UUID.fromString(expandUuid("180D"))), server().services.map { it.uuid })
        val read = char("2A37")
        assertEquals(BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_NOTIFY, read.properties)
        // With no explicit permissions, a characteristic gets both read and write permission.
        assertEquals(BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE, read.permissions)
        // A notifying characteristic gets a CCCD descriptor that starts as 00 00.
        assertArrayEquals(byteArrayOf(0, 0), read.getDescriptor(UUID.fromString(CCCD)).value)
        val write = char("2A38")
        // The Android property bits: 0x08 write, 0x04 write without response, 0x20 indicate.
        assertEquals(0x08 or 0x04 or 0x20, write.properties)
        // An explicit permission list replaces the default read and write pair.
        assertEquals(BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED, write.permissions)

        calls.clear()
        stopGattServerByJs(BleCommonOptionsJSONObject().apply { success = js("success") })
        assertEquals(listOf("success"), kinds())
        // Stopping sets the module's gattServer to null.
        assertNull(gattServer)
    }

    @Test
    fun readRequestsAreAnsweredByTheModuleOrByTheListener() {
        startServer()
        val device = adapter.getRemoteDevice(central)
        // With no listener, the module answers the read itself with the stored value 01.
        shadowOf(server()).gattServerCallback.onCharacteristicReadRequest(device, 1, 0, char("2A37"))
        assertArrayEquals(byteArrayOf(1), shadowOf(server()).responses.single())

        calls.clear()
        // With a listener, the request is forwarded with needConfirm true and no automatic
        // response: the response count stays at 1 until sendGattServerResponse is called.
        onGattServerReadRequestByJs(js("event"))
        shadowOf(server()).gattServerCallback.onCharacteristicReadRequest(device, 2, 0, char("2A37"))
        val request = calls.single().second as GattServerRequestRes
        assertEquals(2 to central, request.requestId to request.deviceId)
        assertEquals("01", bufferToHex(request.value!!))
        assertEquals(true, request.needConfirm)
        assertEquals(1, shadowOf(server()).responses.size)
        sendGattServerResponseByJs(GattServerResponseOptionsJSONObject().apply {
            deviceId = central; requestId = 2; serviceId = "180D"; characteristicId = "2A37"; valueHex = "0203"; success = js("success")
        })
        assertArrayEquals(byteArrayOf(2, 3), shadowOf(server()).responses.last())
        // Sending a response also updates the stored value to 0203.
        assertEquals("0203", bufferToHex(serverValues.get(opKey("180D", "2A37"))!!))
        // A long read goes on from its offset.
        offGattServerReadRequest(null)
        // Offset 1 into the stored 02 03 returns just 03.
        shadowOf(server()).gattServerCallback.onCharacteristicReadRequest(device, 3, 1, char("2A37"))
        assertArrayEquals(byteArrayOf(3), shadowOf(server()).responses.last())
    }

    @Test
    fun writeRequestsStoreTheValue() {
        startServer()
        val device = adapter.getRemoteDevice(central)
        // The arguments are preparedWrite false, responseNeeded true and offset 0; the module
        // stores 09 and sends one response.
        shadowOf(server()).notifyOnCharacteristicWriteRequest(device, 5, char("2A38"), false, true, 0, byteArrayOf(9))
        assertEquals(1, shadowOf(server()).responses.size)
        assertEquals("09", bufferToHex(serverValues.get(opKey("180D", "2A38"))!!))

        onGattServerWriteRequest { r -> event(r) }
        // With a listener, the value 07 is forwarded and no response is sent, but it is still
        // stored: the read below returns 07.
        shadowOf(server()).notifyOnCharacteristicWriteRequest(device, 6, char("2A38"), false, true, 0, byteArrayOf(7))
        val request = calls.single().second as GattServerRequestRes
        assertEquals(true, request.needConfirm)
        assertEquals("07", bufferToHex(request.value!!))
        assertEquals(1, shadowOf(server()).responses.size)
        offGattServerWriteRequest(null)
        shadowOf(server()).gattServerCallback.onCharacteristicReadRequest(device, 7, 0, char("2A38"))
        assertArrayEquals(byteArrayOf(7), shadowOf(server()).responses.last())
        // A long write's next chunk follows the bytes before its offset.
        shadowOf(server()).notifyOnCharacteristicWriteRequest(device, 8, char("2A38"), true, true, 1, byteArrayOf(8))
        assertEquals("0708", bufferToHex(serverValues.get(opKey("180D", "2A38"))!!))
    }

    @Test
    fun serverConnectionsAndMtu() {
        startServer()
        onGattServerConnectionStateChangeByJs(js("event"))
        val device = adapter.getRemoteDevice(central)
        // The connect event reports the default MTU of 23, the MTU change reports 185, and the
        // disconnect reports MTU 0.
        shadowOf(server()).gattServerCallback.onConnectionStateChange(device, 0, BluetoothProfile.STATE_CONNECTED)
        shadowOf(server()).gattServerCallback.onMtuChanged(device, 185)
        shadowOf(server()).gattServerCallback.onConnectionStateChange(device, 0, BluetoothProfile.STATE_DISCONNECTED)
        val events = calls.map { it.second as GattServerConnectionRes }
        assertEquals(listOf(true to 23, true to 185, false to 0), events.map { it.connected to it.mtu })
        assertEquals(central, events[0].deviceId)
    }

    @Test
    fun notificationsSetTheValue() {
        // Notifying before any server exists fails with 9020018.
        sendGattServerNotification(GattServerNotifyOptions(central, "180D", "2A37", hexToBuffer("05"), fail = ::fail))
        assertEquals(9020018, failCode())
        startServer()
        // An indication writes 0506 into the characteristic's value.
        sendGattServerNotificationByJs(GattServerNotifyOptionsJSONObject().apply {
            deviceId = central; serviceId = "180D"; characteristicId = "2A37"; valueHex = "0506"; indicate = true; success = js("success")
        })
        assertArrayEquals(byteArrayOf(5, 6), char("2A37").value)
        // A missing value gives 9020019, and the unknown characteristic 2A99 gives 9020010.
        sendGattServerNotification(GattServerNotifyOptions(central, "180D", "2A37", fail = ::fail))
        sendGattServerNotification(GattServerNotifyOptions(central, "180D", "2A99", hexToBuffer("05"), fail = ::fail))
        // Each entry maps to its fail code, or otherwise to its kind.
        assertEquals(listOf("success", 9020019, 9020010), calls.map { (it.second as? BleFail)?.errCode ?: it.first })
    }
}
