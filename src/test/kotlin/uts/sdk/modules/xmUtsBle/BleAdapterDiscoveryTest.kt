/*
 * Drives the BLE module's adapter and discovery functions against Robolectric's Bluetooth shadows,
 * through both the typed entry points and the ByJs ones the script bridge calls. Every callback
 * lands in the shared calls log as a kind and payload pair, which kinds(), failCode() and found()
 * read back, so tests clear it between phases. Scans are driven by feeding ScanResults into the
 * one active scan's callback. Timed behaviour is checked with idleFor windows that fall on either
 * side of a deadline.
 */
package uts.sdk.modules.xmUtsBle

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanSettings
import android.content.Intent
import android.os.ParcelUuid
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uA
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class BleAdapterDiscoveryTest : BleTestBase() {

    /**
     * requestPermissions defaults to null, and the permission test shows null still checks
     * permissions: only an explicit false lets open succeed while a permission is denied.
     */
    private fun open(requestPermissions: Boolean? = null) =
        openBluetoothAdapter(OpenBluetoothAdapterOptions(requestPermissions, ::success, ::fail, ::complete))

    private fun startScan(options: StartDiscoveryOptions) {
        startBluetoothDevicesDiscovery(options)
    }

    /**
     * single() fails the test unless exactly one scan is running, so each new startScan must
     * replace the previous scan rather than add a second one.
     */
    private fun scanCallback() = shadowOf(adapter.bluetoothLeScanner).activeScans.single().scanCallback()!!

    /**
     * Each device-found event carries a result whose first device is the one just sighted; calls
     * of other kinds are skipped.
     */
    private fun found() = calls.filter { it.first == "event" }.map { (it.second as BluetoothDevicesResult).devices[0] }

    @Test
    fun openAdapterWithPermissionsAndBluetoothOn() {
        // With Bluetooth on, open answers at once with success then complete, and the success
        // payload has available true.
        open()
        assertEquals(listOf("success", "complete"), kinds())
        assertEquals(true, (calls[0].second as UTSJSONObject)["available"])

        calls.clear()
        // The ByJs form takes the same path and hands the script function the same result object.
        openBluetoothAdapterByJs(OpenBluetoothAdapterOptionsJSONObject().apply { success = js("success") })
        assertEquals(true, (calls.single().second as UTSJSONObject)["available"])
    }

    @Test
    fun openAdapterAsksToEnableBluetoothAndPollsUntilOn() {
        // With the adapter off, open asks the activity to enable Bluetooth and then waits instead
        // of failing.
        shadowOf(adapter).setEnabled(false)
        open()
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).nextStartedActivity.action)
        // 1200 ms with the adapter still off delivers nothing; once it is enabled, success and
        // complete follow within the next 500 ms.
        idleFor(1200)
        assertEquals(emptyList<String>(), kinds())
        shadowOf(adapter).setEnabled(true)
        idleFor(500)
        assertEquals(listOf("success", "complete"), kinds())
    }

    @Test
    fun openAdapterGivesUpAfterSixtyPolls() {
        shadowOf(adapter).setEnabled(false)
        open()
        // The wait is bounded: nothing has arrived by 29,900 ms, and fail with 9020001 plus
        // complete has arrived by 30,100 ms.
        idleFor(29_900)
        assertEquals(emptyList<String>(), kinds())
        idleFor(200)
        assertEquals(listOf("fail", "complete"), kinds())
        assertEquals(9020001, failCode())
    }

    @Test
    fun permissionFlowsFollowTheTargetSdk() {
        // Before Android 12 targets, location is what scanning needs.
        shadowOf(app).denyPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION")
        // At target SDK 30 the fine and coarse location permissions are checked, so denying them
        // fails open with 9020002.
        app.applicationInfo.targetSdkVersion = 30
        open()
        assertEquals(9020002, failCode())

        calls.clear()
        // At target SDK 31 the same location denial passes, while denying BLUETOOTH_CONNECT fails
        // with 9020002.
        app.applicationInfo.targetSdkVersion = 31
        open()
        assertEquals(listOf("success", "complete"), kinds())

        calls.clear()
        shadowOf(app).denyPermissions("android.permission.BLUETOOTH_CONNECT")
        open()
        assertEquals(9020002, failCode())

        calls.clear()
        // requestPermissions false skips the check, so open succeeds even though BLUETOOTH_CONNECT
        // is still denied.
        open(requestPermissions = false)
        assertEquals(listOf("success", "complete"), kinds())
    }

    @Test
    fun closeAdapterStopsScanningAndClosesConnections() {
        // Closing the adapter stops a running scan, closes an open GATT link and drops the device
        // from the devices registry, all before success is reported.
        startScan(StartDiscoveryOptions())
        val gatt = connect("AA:BB:CC:DD:EE:01")
        closeBluetoothAdapterByJs(BleCommonOptionsJSONObject().apply { success = js("success") })
        assertEquals(listOf("success"), kinds())
        assertTrue(shadowOf(adapter.bluetoothLeScanner).activeScans.isEmpty())
        assertTrue(shadowOf(gatt).isClosed)
        assertTrue(devices.get("AA:BB:CC:DD:EE:01") == null)
    }

    /**
     * Connects through the module, then has the shadow report the connection on the GATT object
     * the module just opened.
     */
    private fun connect(mac: String): android.bluetooth.BluetoothGatt {
        createBLEConnection(CreateBLEConnectionOptions(mac))
        val gatt = shadowOf(adapter.getRemoteDevice(mac)).bluetoothGatts.last()
        shadowOf(gatt).notifyConnection(mac)
        return gatt
    }

    @Test
    fun adapterStateReportsEnabledAndScanning() {
        // The first query runs before any scan, giving discovering false; the second runs after
        // startScan, giving true.
        getBluetoothAdapterState(GetBluetoothAdapterStateOptions(::success))
        startScan(StartDiscoveryOptions())
        getBluetoothAdapterStateByJs(GetBluetoothAdapterStateOptionsJSONObject().apply { success = js("success") })
        val states = calls.map { it.second as AdapterState }
        assertEquals(listOf(true to false, true to true), states.map { it.available to it.discovering })
    }

    @Test
    fun adapterStateEventsFromTheSystemAndTheScan() {
        val listener = js("event")
        onBluetoothAdapterStateChangeByJs(listener)
        // available follows the broadcast's EXTRA_STATE even though the shadow adapter stays
        // enabled, so this event reads available false and discovering false.
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF))
        idle()
        // Starting and stopping discovery also emit state events, giving (true, true) and then
        // (true, false).
        startScan(StartDiscoveryOptions())
        stopBluetoothDevicesDiscovery(null)
        val states = calls.map { it.second as AdapterState }
        assertEquals(listOf(false to false, true to true, true to false), states.map { it.available to it.discovering })

        calls.clear()
        offBluetoothAdapterStateChangeByJs(listener)
        // Listeners are removed by identity, so typed is kept in a variable; the inline lambda
        // below is a separate instance that stays registered after typed is removed.
        val typed = { s: AdapterState -> event(s) }
        onBluetoothAdapterStateChange(typed)
        onBluetoothAdapterStateChange { s -> event(s) }
        startScan(StartDiscoveryOptions())
        // Two listeners are registered, so one scan start gives two events.
        assertEquals(2, calls.size)
        offBluetoothAdapterStateChange(typed)
        stopBluetoothDevicesDiscovery(null)
        // Only the inline lambda is left, so stopping adds one event, for 3 in all.
        assertEquals(3, calls.size)
        // Null removes every remaining listener, so the next scan start adds nothing.
        offBluetoothAdapterStateChange(null)
        startScan(StartDiscoveryOptions())
        assertEquals(3, calls.size)
    }

    @Test
    fun discoveryReportsEachDeviceOnceAndAgainWhenItsNameFillsIn() {
        onBluetoothDeviceFoundByJs(js("event"))
        startBluetoothDevicesDiscoveryByJs(StartDiscoveryOptionsJSONObject().apply { success = js("success") })
        assertEquals(listOf("success"), kinds())
        calls.clear()
        val d = device("AA:BB:CC:DD:EE:02")
        scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, scanResult(d, null, 0x180D))
        scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, scanResult(d, null, 0x180D))
        shadowOf(d).setName("Heart")
        // Two sightings with the same empty name give one event; once the name becomes Heart, the
        // next sighting gives a second event and the repeat after it none, so the names are "" and
        // Heart.
        scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, scanResult(d, null, 0x180D))
        scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, scanResult(d, null, 0x180D))
        assertEquals(listOf("", "Heart"), found().map { it.name })
        // The advertised 16-bit service id is reported in its expanded 128-bit form.
        assertEquals("0000180d-0000-1000-8000-00805f9b34fb", found()[0].serviceUUIDs!![0])

        calls.clear()
        // The device list holds this device once despite four sightings.
        getBluetoothDevices(GetAllDevicesOptions({ r -> success(r) }))
        assertEquals(listOf("AA:BB:CC:DD:EE:02"), (calls.single().second as BluetoothDevicesResult).devices.map { it.deviceId })

        // A new scan with duplicates allowed reports every sighting, and forgets the last scan's devices.
        calls.clear()
        // A new scan empties the list, and with allowDuplicatesKey true both identical sightings
        // below are reported.
        startScan(StartDiscoveryOptions(allowDuplicatesKey = true))
        getBluetoothDevicesByJs(GetAllDevicesOptionsJSONObject().apply { success = js("success") })
        assertEquals(0, (calls.single().second as BluetoothDevicesResult).devices.size)
        calls.clear()
        scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, scanResult(d))
        scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, scanResult(d))
        assertEquals(2, found().size)
    }

    @Test
    fun namePrefixMatchesTheSystemOrTheAdvertisedName() {
        onBluetoothDeviceFound { r -> event(r) }
        startScan(StartDiscoveryOptions(namePrefix = "AB"))
        // ABC matches the prefix by its system name; the 04 device has no system name but
        // advertises AB-12, which matches; XY and XY-1 match neither, so two devices are found.
        scanCallback().onScanResult(1, scanResult(device("AA:BB:CC:DD:EE:03", "ABC")))
        scanCallback().onScanResult(1, scanResult(device("AA:BB:CC:DD:EE:04"), "AB-12"))
        scanCallback().onScanResult(1, scanResult(device("AA:BB:CC:DD:EE:05", "XY"), "XY-1"))
        assertEquals(listOf("AA:BB:CC:DD:EE:03", "AA:BB:CC:DD:EE:04"), found().map { it.deviceId })
        // The advertised name is reported as localName.
        assertEquals("AB-12", found()[1].localName)
    }

    @Test
    fun discoveryFiltersServicesAndSetsTheScanMode() {
        // not-a-uuid is dropped and 180D is expanded, leaving two service filters; powerLevel high
        // selects SCAN_MODE_LOW_LATENCY.
        startScan(StartDiscoveryOptions(services = _uA("180D", "not-a-uuid", "0000180f-0000-1000-8000-00805f9b34fb"), powerLevel = "high"))
        val scan = shadowOf(adapter.bluetoothLeScanner).activeScans.single()
        assertEquals(
            listOf("0000180d-0000-1000-8000-00805f9b34fb", "0000180f-0000-1000-8000-00805f9b34fb"),
            scan.scanFilters().map { it.serviceUuid.toString() })
        assertEquals(ScanSettings.SCAN_MODE_LOW_LATENCY, scan.scanSettings()!!.scanMode)

        // low selects SCAN_MODE_LOW_POWER; leaving powerLevel out selects BALANCED, and leaving
        // services out installs no filters.
        startScan(StartDiscoveryOptions(powerLevel = "low"))
        assertEquals(ScanSettings.SCAN_MODE_LOW_POWER, shadowOf(adapter.bluetoothLeScanner).activeScans.single().scanSettings()!!.scanMode)
        startScan(StartDiscoveryOptions())
        assertEquals(ScanSettings.SCAN_MODE_BALANCED, shadowOf(adapter.bluetoothLeScanner).activeScans.single().scanSettings()!!.scanMode)
        assertTrue(shadowOf(adapter.bluetoothLeScanner).activeScans.single().scanFilters().isEmpty())
    }

    @Test
    fun noAdapterFailsOpenAndState() {
        // Without Bluetooth support, open and the state query both fail with 9020001.
        org.robolectric.shadows.ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        open()
        getBluetoothAdapterState(GetBluetoothAdapterStateOptions(null, ::fail))
        assertEquals(listOf(9020001, 9020001), calls.filter { it.first == "fail" }.map { (it.second as BleFail).errCode })
    }

    @Test
    fun discoveryNeedsBluetoothOn() {
        // With the adapter off, discovery fails with that same 9020001, yet the state query still
        // succeeds and reports available false.
        shadowOf(adapter).setEnabled(false)
        startScan(StartDiscoveryOptions(fail = ::fail))
        assertEquals(9020001, failCode())
        getBluetoothAdapterState(GetBluetoothAdapterStateOptions(::success))
        assertFalse((calls.last().second as AdapterState).available)
    }

    @Test
    fun connectedDevicesAreFilteredByTheirDiscoveredServices() {
        // The connected-device filter matches against the services discovered on each link, so
        // discovery runs before the queries.
        val gatt = connect("AA:BB:CC:DD:EE:06")
        shadowOf(gatt).addDiscoverableService(android.bluetooth.BluetoothGattService(
            ParcelUuid.fromString("0000180d-0000-1000-8000-00805f9b34fb").uuid, 0))
        getBLEDeviceServices(GetBLEDeviceServicesOptions("AA:BB:CC:DD:EE:06"))
        // Each query starts from an empty log and returns the ids in its single success result.
        fun connected(vararg services: String): List<String> {
            calls.clear()
            getConnectedBluetoothDevicesByJs(GetConnectedDevicesOptionsJSONObject().apply {
                this.services = _uA(*services)
                success = js("success")
            })
            return (calls.single().second as BluetoothDevicesResult).devices.map { it.deviceId }
        }
        // No services means no filtering; 180D matches after expansion; 180F was never discovered,
        // so it matches nothing.
        assertEquals(listOf("AA:BB:CC:DD:EE:06"), connected())
        assertEquals(listOf("AA:BB:CC:DD:EE:06"), connected("180D"))
        assertEquals(emptyList<String>(), connected("180F"))
    }
}
