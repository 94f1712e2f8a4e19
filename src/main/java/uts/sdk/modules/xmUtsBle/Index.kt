/*
 * Declares only the module's top-level state, so all behaviour lives in whatever later assigns and
 * reads these properties. Two kinds of storage are used. Nullable vars start as null or false and
 * can be read at any time. Lateinit vars, including every bridge function slot, throw
 * UninitializedPropertyAccessException if read before their first assignment, so initialisation
 * must run before any entry point is used. The PROP and PERM values are read from
 * BluetoothGattCharacteristic once, when the file's properties initialise, and never change after
 * that.
 */
package uts.sdk.modules.xmUtsBle

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import io.dcloud.uts.ArrayBuffer
import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject

// Module-wide state of the BLE module: cached callbacks, flags, GATT server handles,
// the event hub, device registries and the function references exposed to the bridge.
private lateinit var UniErrorSubject: String

/**
 * Starts as null, so any reader must handle the case where no advertise callback is held.
 */
private var advertiseCallback: BleAdvertiseCallback? = null

/**
 * Starts false; this and the other Boolean flags need no initialisation step before being read.
 */
private var advertising: Boolean = false

private var allowDuplicates: Boolean = false

/**
 * Both caches begin as null, so a reader has to check for null and build the value before use.
 */
private var decodeRowsCache: UTSArray<UTSArray<String>>? = null

private var encodeMapCache: Map<Number, Number>? = null

/**
 * Null whenever no server handle is held, so every call through it needs a null check.
 */
private var gattServer: BluetoothGattServer? = null

private var receiverRegistered: Boolean = false

/**
 * Like advertiseCallback, a null value here means no scan callback object is held.
 */
private var scanCallback: BleScanCallback? = null

private var scanning: Boolean = false

private var serverCallback: BleGattServerCallback? = null

/**
 * Lateinit, so reading the error table before it is assigned throws rather than returning an empty
 * map.
 */
private lateinit var BleUniErrors: Map<Number, String>

private lateinit var HEX_CHARS: String

/**
 * Lateinit like HEX_CHARS, so it has no value until initialisation assigns one.
 */
private lateinit var CCCD: String

// Characteristic property flags
private val PROP_READ: Int = BluetoothGattCharacteristic.PROPERTY_READ

/**
 * Property constants are bit flags that combine with or; for example, PROP_READ or PROP_NOTIFY
 * describes a characteristic that can be read and also subscribed to.
 */
private val PROP_WRITE_NO_RSP: Int = BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE

private val PROP_WRITE: Int = BluetoothGattCharacteristic.PROPERTY_WRITE

private val PROP_NOTIFY: Int = BluetoothGattCharacteristic.PROPERTY_NOTIFY

private val PROP_INDICATE: Int = BluetoothGattCharacteristic.PROPERTY_INDICATE

// Characteristic permission flags
private val PERM_READ: Int = BluetoothGattCharacteristic.PERMISSION_READ

private val PERM_WRITE: Int = BluetoothGattCharacteristic.PERMISSION_WRITE

/**
 * Permissions are bit flags too. The encrypted, MITM and signed variants are bits distinct from
 * PERM_READ and PERM_WRITE, so each requirement is added with or.
 */
private val PERM_READ_ENC: Int = BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED

private val PERM_READ_ENC_MITM: Int = BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED_MITM

private val PERM_WRITE_ENC: Int = BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED

private val PERM_WRITE_ENC_MITM: Int = BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED_MITM

private val PERM_WRITE_SIGNED: Int = BluetoothGattCharacteristic.PERMISSION_WRITE_SIGNED

private val PERM_WRITE_SIGNED_MITM: Int = BluetoothGattCharacteristic.PERMISSION_WRITE_SIGNED_MITM

/**
 * Lateinit, so nothing may publish to or subscribe on the hub before it is assigned.
 */
private lateinit var hub: EventHub

private lateinit var OK: UTSJSONObject

/**
 * Keyed by string, so storing a second entry under the same key replaces the first, leaving one
 * DeviceCtx per key.
 */
private lateinit var devices: Map<String, DeviceCtx>

private lateinit var foundDevices: Map<String, BluetoothDeviceInfo>

/**
 * These maps start as null rather than empty, so a reader must handle null before looking up a
 * key.
 */
private var discoveredOnce: Map<String, Boolean>? = null

private var serverChars: Map<String, BluetoothGattCharacteristic>? = null

private var serverValues: Map<String, ArrayBuffer>? = null

private var namePrefixFilter: String? = null

private lateinit var stateReceiver: BleStateReceiver

/**
 * Entry points are held as lateinit function values rather than declared functions, so each must
 * be assigned a lambda before the bridge invokes it.
 */
private lateinit var openBluetoothAdapter: (options: OpenBluetoothAdapterOptions) -> Unit

private lateinit var closeBluetoothAdapter: (options: BleCommonOptions?) -> Unit

private lateinit var getBluetoothAdapterState: (options: GetBluetoothAdapterStateOptions) -> Unit

private lateinit var onBluetoothAdapterStateChange: (callback: (state: AdapterState) -> Unit) -> Unit

/**
 * The off variants accept a nullable callback in their signature, while the matching on variants
 * require a non-null one.
 */
private lateinit var offBluetoothAdapterStateChange: (callback: ((state: AdapterState) -> Unit)?) -> Unit

private lateinit var startBluetoothDevicesDiscovery: (options: StartDiscoveryOptions?) -> Unit

private lateinit var stopBluetoothDevicesDiscovery: (options: BleCommonOptions?) -> Unit

private lateinit var getBluetoothDevices: (options: GetAllDevicesOptions) -> Unit

private lateinit var getConnectedBluetoothDevices: (options: GetConnectedDevicesOptions) -> Unit

private lateinit var onBluetoothDeviceFound: (callback: (res: BluetoothDevicesResult) -> Unit) -> Unit

private lateinit var offBluetoothDeviceFound: (callback: ((res: BluetoothDevicesResult) -> Unit)?) -> Unit

private lateinit var createBLEConnection: (options: CreateBLEConnectionOptions) -> Unit

private lateinit var closeBLEConnection: (options: DeviceIdOptions) -> Unit

private lateinit var onBLEConnectionStateChange: (callback: (res: BLEConnectionStateRes) -> Unit) -> Unit

private lateinit var offBLEConnectionStateChange: (callback: ((res: BLEConnectionStateRes) -> Unit)?) -> Unit

private lateinit var getBLEDeviceServices: (options: GetBLEDeviceServicesOptions) -> Unit

private lateinit var getBLEDeviceCharacteristics: (options: GetBLEDeviceCharacteristicsOptions) -> Unit

private lateinit var writeBLECharacteristicValue: (options: WriteValueOptions) -> Unit

private lateinit var writeBLECharacteristicString: (options: WriteStringOptions) -> Unit

private lateinit var readBLECharacteristicValue: (options: ReadValueOptions) -> Unit

private lateinit var notifyBLECharacteristicValue: (options: NotifyValueOptions) -> Unit

private lateinit var onBLECharacteristicValueChange: (callback: (res: BLECharacteristicValueChangeRes) -> Unit) -> Unit

private lateinit var offBLECharacteristicValueChange: (callback: ((res: BLECharacteristicValueChangeRes) -> Unit)?) -> Unit

/**
 * Lateinit, so the listener array must be created before any string listener is added or read.
 */
private lateinit var stringListeners: UTSArray<StringListener>

/**
 * Unlike onBLECharacteristicValueChange, this also takes a nullable encoding argument next to the
 * callback.
 */
private lateinit var onBLECharacteristicString: (cb: (res: BLECharacteristicStringChangeRes) -> Unit, encoding: String?) -> Unit

private lateinit var offBLECharacteristicString: (callback: ((res: BLECharacteristicStringChangeRes) -> Unit)?) -> Unit

private lateinit var setBLEMTU: (options: SetBLEMTUOptions) -> Unit

private lateinit var startBLEAdvertising: (options: AdvertiseOptions) -> Unit

private lateinit var stopBLEAdvertising: (options: BleCommonOptions?) -> Unit

private lateinit var onBLEAdvertisingStateChange: (callback: (res: BleAdvertisingStateRes) -> Unit) -> Unit

private lateinit var offBLEAdvertisingStateChange: (callback: ((res: BleAdvertisingStateRes) -> Unit)?) -> Unit

private lateinit var startGattServer: (options: StartGattServerOptions) -> Unit

private lateinit var stopGattServer: (options: BleCommonOptions?) -> Unit

private lateinit var onGattServerReadRequest: (callback: (res: GattServerRequestRes) -> Unit) -> Unit

private lateinit var offGattServerReadRequest: (callback: ((res: GattServerRequestRes) -> Unit)?) -> Unit

private lateinit var onGattServerWriteRequest: (callback: (res: GattServerRequestRes) -> Unit) -> Unit

private lateinit var offGattServerWriteRequest: (callback: ((res: GattServerRequestRes) -> Unit)?) -> Unit

private lateinit var onGattServerConnectionStateChange: (callback: (res: GattServerConnectionRes) -> Unit) -> Unit

private lateinit var offGattServerConnectionStateChange: (callback: ((res: GattServerConnectionRes) -> Unit)?) -> Unit

/**
 * The response and notification senders each take one options object and return nothing, so any
 * result has to come back through that object.
 */
private lateinit var sendGattServerResponse: (options: GattServerResponseOptions) -> Unit

private lateinit var sendGattServerNotification: (options: GattServerNotifyOptions) -> Unit
