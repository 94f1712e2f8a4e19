/*
 * Exercises the module's GATT client against a Robolectric shadow peer. The peer's one primary
 * service holds a readable, writable, notifying characteristic and a write-without-response,
 * indicating one, each with a CCCD descriptor. connect() opens the link through the module,
 * optionally offers the service to discovery, and reports the connection before clearing the calls
 * log, so each test sees only its own callbacks. Tests then call the typed and ByJs entry points
 * and fire the shadow's gatt callback by hand where they must control when the peer answers.
 */
package uts.sdk.modules.xmUtsBle

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_INDICATE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import io.dcloud.uts.ArrayBuffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.util.UUID

class BleGattClientTest : BleTestBase() {
    private val mac = "AA:BB:CC:DD:EE:10"
    private lateinit var gatt: BluetoothGatt
    private lateinit var peerService: BluetoothGattService
    private lateinit var rw: BluetoothGattCharacteristic
    private lateinit var indicating: BluetoothGattCharacteristic

    /**
     * Formats the id as four lower-case hex digits and expands it, so 0x180D becomes
     * 0000180d-0000-1000-8000-00805f9b34fb, the form the module reports.
     */
    private fun uuid(short: Int) = UUID.fromString(expandUuid("%04x".format(short)))

    /**
     * Each characteristic gets a CCCD descriptor for notify and indicate to write to, and is added
     * to the shared peer service.
     */
    private fun characteristic(short: Int, properties: Int) = BluetoothGattCharacteristic(uuid(short), properties, 0x11).apply {
        addDescriptor(BluetoothGattDescriptor(UUID.fromString(CCCD), 0x11))
        peerService.addCharacteristic(this)
    }

    /**
     * Runs before every test, so values and write types set by one test start fresh in the next.
     */
    @Before
    fun peer() {
        peerService = BluetoothGattService(uuid(0x180D), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        rw = characteristic(0x2A37, PROPERTY_READ or PROPERTY_WRITE or PROPERTY_NOTIFY)
        indicating = characteristic(0x2A38, PROPERTY_WRITE_NO_RESPONSE or PROPERTY_INDICATE)
    }

    /** Connects to the peer; with discoverable it offers its service to discovery. */
    private fun connect(discoverable: Boolean = true) {
        // With discoverable false the service is held back, so a discovery the module starts stays
        // unanswered until the test adds it.
        createBLEConnection(CreateBLEConnectionOptions(mac, null, ::success, ::fail))
        gatt = shadowOf(adapter.getRemoteDevice(mac)).bluetoothGatts.last()
        if (discoverable) shadowOf(gatt).addDiscoverableService(peerService)
        shadowOf(gatt).notifyConnection(mac)
        // Clears connect's own success, so assertions count only what follows.
        calls.clear()
    }

    private fun bytes(vararg b: Int) = bytesToBuffer(io.dcloud.uts._uA(*b.map { it as Number }.toTypedArray()))

    /**
     * The characteristic id goes out as four upper-case hex digits, while reported ids are lower
     * case, so lookups have to match either case.
     */
    private fun write(value: ArrayBuffer?, hex: String? = null, char: Int = 0x2A37, type: String? = null, complete: ((Any) -> Unit)? = null) =
        writeBLECharacteristicValue(WriteValueOptions(mac, "180D", "%04X".format(char), value, hex, type, ::success, ::fail, complete))

    @Test
    fun connectAndClose() {
        onBLEConnectionStateChangeByJs(js("event"))
        createBLEConnectionByJs(CreateBLEConnectionOptionsJSONObject().apply { deviceId = mac; success = js("success") })
        gatt = shadowOf(adapter.getRemoteDevice(mac)).bluetoothGatts.last()
        // Success waits for the stack: nothing is reported until the shadow announces the
        // connection, then success comes before the connected event.
        assertEquals(emptyList<String>(), kinds())
        shadowOf(gatt).notifyConnection(mac)
        assertEquals(listOf("success", "event"), kinds())
        assertEquals(true, (calls[1].second as BLEConnectionStateRes).connected)

        calls.clear()
        closeBLEConnectionByJs(DeviceIdOptionsJSONObject().apply { deviceId = mac; success = js("success") })
        // On close the disconnected event comes before success, and closing an unknown device
        // still succeeds.
        assertEquals(listOf("event", "success"), kinds())
        assertEquals(false, (calls[0].second as BLEConnectionStateRes).connected)
        calls.clear()
        closeBLEConnection(DeviceIdOptions("AA:BB:CC:DD:EE:99", ::success))
        assertEquals(listOf("success"), kinds())
    }

    @Test
    fun connectRejectsBadIdsAndSecondConnections() {
        // A malformed id fails with 9020006; connecting a device that is already connected fails
        // with 9020007.
        createBLEConnection(CreateBLEConnectionOptions("not-a-mac", null, ::success, ::fail))
        assertEquals(9020006, failCode())
        connect()
        createBLEConnection(CreateBLEConnectionOptions(mac, null, ::success, ::fail))
        assertEquals(9020007, failCode())
    }

    @Test
    fun connectTimesOutWhenThePeerNeverAnswers() {
        createBLEConnection(CreateBLEConnectionOptions(mac, 3000, ::success, ::fail))
        // With a 3000 ms timeout nothing arrives by 2900 ms; by 3100 ms the connect has failed
        // with 9020007 and a timeout message, and the device is gone from devices.
        idleFor(2900)
        assertEquals(emptyList<String>(), kinds())
        idleFor(200)
        assertEquals(9020007, failCode())
        assertEquals("gatt connect failed | timeout", (calls[0].second as BleFail).errMsg)
        assertNull(devices.get(mac))
    }

    @Test
    fun servicesAndCharacteristics() {
        connect()
        getBLEDeviceServicesByJs(GetBLEDeviceServicesOptionsJSONObject().apply { deviceId = mac; withCharacteristics = true; success = js("success") })
        val services = (calls.single().second as BleServicesResult).services
        assertEquals("0000180d-0000-1000-8000-00805f9b34fb", services[0].uuid)
        val chars = services[0].characteristics!!
        // The flags map one to one: READ, WRITE and NOTIFY give read, write and notify true, with
        // writeNoResponse and indicate false.
        assertEquals(listOf(true, true, false, true, false), chars[0].properties.let { listOf(it.read, it.write, it.writeNoResponse, it.notify, it.indicate) })
        assertEquals(CCCD, chars[0].descriptors[0].uuid)

        calls.clear()
        getBLEDeviceServices(GetBLEDeviceServicesOptions(mac, null, { r -> success(r) }))
        // Without withCharacteristics, each service comes back with characteristics null.
        assertNull((calls.single().second as BleServicesResult).services[0].characteristics)

        calls.clear()
        // The lower-case short service id finds the same service and lists both of its
        // characteristics.
        getBLEDeviceCharacteristicsByJs(GetBLEDeviceCharacteristicsOptionsJSONObject().apply { deviceId = mac; serviceId = "180d"; success = js("success") })
        assertEquals(2, (calls.single().second as BleCharacteristicsResult).characteristics.size)
        calls.clear()
        // A service the peer lacks fails with 9020009; an unknown device fails with 9020008.
        getBLEDeviceCharacteristics(GetBLEDeviceCharacteristicsOptions(mac, "180F", null, ::fail))
        assertEquals(9020009, failCode())
        calls.clear()
        getBLEDeviceServices(GetBLEDeviceServicesOptions("AA:BB:CC:DD:EE:99", null, null, ::fail))
        assertEquals(9020008, failCode())
    }

    @Test
    fun concurrentCallersWaitOnOneDiscovery() {
        connect(discoverable = false)
        // Both calls arrive while discovery is still unanswered, so neither reports yet.
        getBLEDeviceServices(GetBLEDeviceServicesOptions(mac, null, { r -> success(r) }))
        getBLEDeviceCharacteristics(GetBLEDeviceCharacteristicsOptions(mac, "180D", { r -> success(r) }))
        assertEquals(emptyList<String>(), kinds())
        // The stack finishes the discovery that the first caller started.
        shadowOf(gatt).addDiscoverableService(peerService)
        // Running discovery now lets the shadow answer, and both waiting callers succeed from that
        // one result.
        gatt.discoverServices()
        assertEquals(listOf("success", "success"), kinds())
        assertEquals(1, (calls[0].second as BleServicesResult).services.size)
    }

    @Test
    fun aPeerThatDropsTheLinkFailsPendingOperations() {
        connect()
        onBLEConnectionStateChange { r -> event(r) }
        readBLECharacteristicValue(ReadValueOptions(mac, "180D", "2A37", ::success, ::fail))
        // With result 1 the first write gets no answer, so the second write waits behind it.
        shadowOf(gatt).setWriteCharacteristicResult(1)
        write(bytes(1), complete = ::complete)
        write(bytes(2), complete = ::complete)
        shadowOf(gatt).notifyDisconnection(mac)
        // On disconnect every pending operation fails with 9020008 in order: the read, which has
        // no complete, then each write with its complete, and the disconnected event comes last.
        assertEquals(listOf("fail", "fail", "complete", "fail", "complete", "event"), kinds())
        assertEquals(listOf(9020008, 9020008, 9020008), calls.filter { it.first == "fail" }.map { (it.second as BleFail).errCode })
        assertEquals(false, (calls.last().second as BLEConnectionStateRes).connected)
        calls.clear()
        // After the drop, a new write fails at once with the same code.
        write(bytes(3))
        assertEquals(9020008, failCode())
    }

    @Test
    fun readDeliversTheValueAsAValueChange() {
        connect()
        onBLECharacteristicValueChangeByJs(js("event"))
        // The value read reaches value-change listeners as 0708 before the read's own success.
        rw.value = byteArrayOf(7, 8)
        readBLECharacteristicValueByJs(ReadValueOptionsJSONObject().apply {
            deviceId = mac; serviceId = "180D"; characteristicId = "2A37"; success = js("success")
        })
        assertEquals(listOf("event", "success"), kinds())
        assertEquals("0708", bufferToHex((calls[0].second as BLECharacteristicValueChangeRes).value))

        // A read whose answer has not come yet blocks a second read of the same characteristic.
        calls.clear()
        // The first read reports nothing yet, and a second read of the same characteristic fails
        // with 9020011, read pending.
        rw.value = null
        readBLECharacteristicValue(ReadValueOptions(mac, "180D", "2A37", ::success, ::fail))
        readBLECharacteristicValue(ReadValueOptions(mac, "180D", "2A37", ::success, ::fail))
        assertEquals(9020011, failCode())
        assertEquals("read characteristic failed | read pending", (calls.single().second as BleFail).errMsg)
    }

    @Test
    fun writeValueOrHex() {
        connect()
        getBLEDeviceServices(GetBLEDeviceServicesOptions(mac))
        write(bytes(1, 2, 3))
        // A write with no type on a characteristic with PROPERTY_WRITE uses WRITE_TYPE_DEFAULT.
        assertArrayEquals(byteArrayOf(1, 2, 3), shadowOf(gatt).latestWrittenBytes)
        assertEquals(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, rw.writeType)
        writeBLECharacteristicValueByJs(WriteValueOptionsJSONObject().apply {
            deviceId = mac; serviceId = "180D"; characteristicId = "2A37"; valueHex = "0a-0B c"; type = "writeNoResponse"; success = js("success"); complete = js("complete")
        })
        // 0a-0B c cleans to five digits, padded to 00a0bc; type writeNoResponse sets
        // WRITE_TYPE_NO_RESPONSE.
        assertArrayEquals(byteArrayOf(0x00, 0xA0.toByte(), 0xBC.toByte()), shadowOf(gatt).latestWrittenBytes)
        assertEquals(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, rw.writeType)
        // 2A38 has no PROPERTY_WRITE, so with no type given the no-response type is taken from its
        // properties.
        write(bytes(4), char = 0x2A38)
        assertEquals(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, indicating.writeType)
        assertEquals(listOf("success", "success", "complete", "success"), kinds())
    }

    @Test
    fun writeChecksItsArguments() {
        connect()
        getBLEDeviceServices(GetBLEDeviceServicesOptions(mac))
        // A missing value fails with 9020019, an unknown characteristic with 9020010 and 21 bytes
        // with 9020015; exactly 20 bytes passes.
        write(null)
        write(bytes(1), char = 0x2A99)
        write(ArrayBuffer(21))
        assertEquals(listOf(9020019, 9020010, 9020015), calls.map { (it.second as BleFail).errCode })
        calls.clear()
        write(ArrayBuffer(20))
        assertEquals(listOf("success"), kinds())
    }

    @Test
    fun writesGoOneAtATimeThroughTheQueue() {
        connect()
        getBLEDeviceServices(GetBLEDeviceServicesOptions(mac))
        shadowOf(gatt).setWriteCharacteristicResult(1)
        // The second write is queued, not sent, since the characteristic still holds the first
        // value.
        writeBLECharacteristicValue(WriteValueOptions(mac, "180D", "2A37", bytes(1), success = { event("one") }))
        writeBLECharacteristicValue(WriteValueOptions(mac, "180D", "2A37", bytes(2), success = { event("two") }))
        assertArrayEquals(byteArrayOf(1), rw.value)
        shadowOf(gatt).setWriteCharacteristicResult(0)
        // Answering the first write sends the queued one, and both successes arrive in order.
        shadowOf(gatt).gattCallback.onCharacteristicWrite(gatt, rw, BluetoothGatt.GATT_SUCCESS)
        assertEquals(listOf("one", "two"), calls.map { it.second })
        assertArrayEquals(byteArrayOf(2), shadowOf(gatt).latestWrittenBytes)
    }

    @Test
    fun writeStringEncodesAndSplitsIntoTimedChunks() {
        connect()
        getBLEDeviceServices(GetBLEDeviceServicesOptions(mac))
        // With no encoding given the string is encoded as GBK, so 啊 goes out as b0a1.
        writeBLECharacteristicString(WriteStringOptions(mac, "180D", "2A37", "啊", success = ::success, complete = ::complete))
        assertEquals("b0a1", bufferToHex(fromByteArray(shadowOf(gatt).latestWrittenBytes)))
        // Seven bytes in chunks of three go out as abc at once, def at 50 ms and g 50 ms after
        // that; success fires only after the last chunk.
        writeBLECharacteristicStringByJs(WriteStringOptionsJSONObject().apply {
            deviceId = mac; serviceId = "180D"; characteristicId = "2A37"; value = "abcdefg"; encoding = "utf-8"
            autoSplit = true; chunkSize = 3; splitInterval = 50; success = js("success")
        })
        assertEquals("abc", String(shadowOf(gatt).latestWrittenBytes))
        idleFor(40)
        assertEquals("abc", String(shadowOf(gatt).latestWrittenBytes))
        idleFor(10)
        assertEquals("def", String(shadowOf(gatt).latestWrittenBytes))
        // Both calls are from the first string write; the second one's success still waits on its
        // last chunk.
        assertEquals(listOf("success", "complete"), kinds())
        idleFor(100)
        assertEquals("g", String(shadowOf(gatt).latestWrittenBytes))
        assertEquals(listOf("success", "complete", "success"), kinds())
    }

    @Test
    fun notifyWritesTheCccdAndForwardsPeerValues() {
        connect()
        shadowOf(gatt).allowCharacteristicNotification(rw)
        onBLECharacteristicValueChange { r -> event(r) }
        val text = js("event")
        onBLECharacteristicStringByJs(text, null)
        notifyBLECharacteristicValueByJs(NotifyValueOptionsJSONObject().apply {
            deviceId = mac; serviceId = "180D"; characteristicId = "2A37"; success = js("success"); complete = js("complete")
        })
        // Notify writes 01 00 to the CCCD of a notifying characteristic, while 2A38 only indicates
        // and gets 02 00.
        assertArrayEquals(byteArrayOf(1, 0), rw.getDescriptor(UUID.fromString(CCCD)).value)
        notifyBLECharacteristicValue(NotifyValueOptions(mac, "180D", "2A38", success = ::success))
        assertArrayEquals(byteArrayOf(2, 0), indicating.getDescriptor(UUID.fromString(CCCD)).value)
        assertEquals(listOf("success", "complete", "success"), kinds())

        calls.clear()
        rw.value = byteArrayOf(0xB0.toByte(), 0xA1.toByte())
        // One peer value reaches both listeners: the raw bytes, and with null encoding the GBK
        // decoding 啊 along with its hex.
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, rw)
        assertEquals("b0a1", bufferToHex((calls[0].second as BLECharacteristicValueChangeRes).value))
        val string = calls[1].second as BLECharacteristicStringChangeRes
        assertEquals("啊" to "b0a1", string.value to string.hex)

        calls.clear()
        // The script listener is removed as the same object and all typed value listeners by null,
        // which leaves only the new UTF-8 string listener.
        offBLECharacteristicStringByJs(text)
        offBLECharacteristicValueChange(null)
        onBLECharacteristicString({ r -> event(r.value) }, "utf-8")
        rw.value = "é".toByteArray()
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, rw)
        assertEquals(listOf<Any?>("é"), calls.map { it.second })

        // Passing false turns the characteristic off, writing 00 00 to its CCCD.
        notifyBLECharacteristicValue(NotifyValueOptions(mac, "180D", "2A37", false))
        assertArrayEquals(byteArrayOf(0, 0), rw.getDescriptor(UUID.fromString(CCCD)).value)
    }

    @Test
    fun mtuRaisesTheWriteLimit() {
        connect()
        getBLEDeviceServices(GetBLEDeviceServicesOptions(mac))
        setBLEMTUByJs(SetBLEMTUOptionsJSONObject().apply { deviceId = mac; mtu = 64; success = js("success") })
        // After MTU 64 the write limit is 61 bytes, the MTU minus the 3-byte ATT header: 61 passes
        // and 62 fails.
        assertEquals(64, (calls.single().second as BleMTUResult).mtu)
        calls.clear()
        write(ArrayBuffer(61))
        write(ArrayBuffer(62))
        assertEquals(listOf("success", "fail"), kinds())

        // A request while another is pending fails.
        calls.clear()
        // A planted pending operation makes a further MTU request fail with 9020014.
        devices.get(mac)!!.mtuOp = PendingOp()
        setBLEMTU(SetBLEMTUOptions(mac, 100, fail = ::fail))
        assertEquals(9020014, failCode())
    }
}
