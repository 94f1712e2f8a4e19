/*
 * Exposes the uni-app BLE API on Android as top-level function values that cover the adapter,
 * scanning, client connections, GATT reads, writes and notifications, MTU, advertising and a local
 * GATT server. All entry points share module-level state: the devices map of DeviceCtx per
 * deviceId, the scan flags, the advertiser callback and the server maps. Events reach JS listeners
 * only through hub, under fixed names such as "adapterState", "connState" and "valueChange".
 * Client operations that need GATT services go through ensureDiscovered with a PendingOp, so work
 * runs only after discovery completes. Writes, including CCCD descriptor writes, go into the
 * per-device queue and are driven by pumpQueue. Every failure is reported as a numeric code from
 * BleUniErrors.
 */
package uts.sdk.modules.xmUtsBle

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanSettings
import android.os.ParcelUuid
import com.xm.ble.compat.BleCompat
import io.dcloud.uts.ArrayBuffer
import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.Uint8Array
import io.dcloud.uts._uA
import io.dcloud.uts._uO
import io.dcloud.uts.compareTo
import io.dcloud.uts.inc
import io.dcloud.uts.minus
import io.dcloud.uts.numberEquals
import io.dcloud.uts.or
import io.dcloud.uts.setTimeout
import io.dcloud.uts.shl
import io.dcloud.uts.toString
import io.dcloud.uts.toUpperCase
import java.nio.ByteBuffer
import java.util.UUID

val UniErrorSubject: String = "xm-uts-ble"

/**
 * Failure codes used throughout the file. Calls such as callFail(..., 9020002) pass only a code,
 * while others add their own text, for example "invalid deviceId" with 9020006.
 */
val BleUniErrors: Map<Number, String> = Map(_uA(
  _uA<Any>(9020001, "bluetooth unavailable or powered off"),
  _uA<Any>(9020002, "permission denied"),
  _uA<Any>(9020003, "unsupported on current platform"),
  _uA<Any>(9020004, "bluetooth adapter not initialized, call openBluetoothAdapter first"),
  _uA<Any>(9020005, "start discovery failed"),
  _uA<Any>(9020006, "device not found"),
  _uA<Any>(9020007, "gatt connect failed"),
  _uA<Any>(9020008, "device not connected"),
  _uA<Any>(9020009, "service not found"),
  _uA<Any>(9020010, "characteristic not found"),
  _uA<Any>(9020011, "read characteristic failed"),
  _uA<Any>(9020012, "write characteristic failed"),
  _uA<Any>(9020013, "set characteristic notify failed"),
  _uA<Any>(9020014, "set mtu failed"),
  _uA<Any>(9020015, "data exceeds current mtu"),
  _uA<Any>(9020016, "start advertising failed"),
  _uA<Any>(9020017, "device does not support ble advertising"),
  _uA<Any>(9020018, "start gatt server failed"),
  _uA<Any>(9020019, "invalid argument"),
  _uA<Any>(9020099, "unknown error")
))

private val HEX_CHARS: String = "0123456789abcdef"

// Client Characteristic Configuration 描述符
private val CCCD: String = "00002902-0000-1000-8000-00805f9b34fb"

// 特征属性位
private val PROP_READ: Int = 2
/**
 * These values match the Android BluetoothGattCharacteristic PROPERTY_* bits.
 * writeBLECharacteristicValue tests PROP_WRITE to choose a write with response when the caller
 * gives no type.
 */
private val PROP_WRITE_NO_RSP: Int = 4
private val PROP_WRITE: Int = 8
private val PROP_NOTIFY: Int = 16
private val PROP_INDICATE: Int = 32

// 特征 / 描述符权限位
private val PERM_READ: Int = 1
/**
 * These values match the Android BluetoothGattCharacteristic PERMISSION_* bits. PERM_READ or
 * PERM_WRITE (1 | 16 = 17) is the permission given to every CCCD the server creates.
 */
private val PERM_WRITE: Int = 16
private val PERM_READ_ENC: Int = 2
private val PERM_READ_ENC_MITM: Int = 4
private val PERM_WRITE_ENC: Int = 32
private val PERM_WRITE_ENC_MITM: Int = 64
private val PERM_WRITE_SIGNED: Int = 128
private val PERM_WRITE_SIGNED_MITM: Int = 256

/**
 * One hub carries all events, keyed by name: adapterState, deviceFound, connState, valueChange,
 * advState, serverRead, serverWrite and serverConn.
 */
private val hub: EventHub = EventHub()

/**
 * The same object is handed to every success callback, so a listener that mutates it affects later
 * results.
 */
private val OK: UTSJSONObject = _uO("errMsg" to "ok")

// 已发现设备 / 设备连接上下文
private val devices: Map<String, DeviceCtx> = Map()
/**
 * Cleared whenever a scan successfully starts and when the adapter closes, so getBluetoothDevices
 * only reports devices from the current session.
 */
private val foundDevices: Map<String, BluetoothDeviceInfo> = Map()

// 扫描过滤 / 缓存策略
private var scanning: Boolean = false
/**
 * A single callback instance is created lazily and reused for every scan, so stopping a scan can
 * pass the same object that started it.
 */
private var scanCallback: BleScanCallback? = null
private var allowDuplicates: Boolean = false
/**
 * Cleared at scan start only when duplicates are disallowed, so each device is reported once per
 * scan.
 */
private var discoveredOnce: Map<String, Boolean> = Map()

// 广播 / 服务端
private var advertising: Boolean = false
private var advertiseCallback: BleAdvertiseCallback? = null
private var gattServer: BluetoothGattServer? = null
private var serverCallback: BleGattServerCallback? = null
/**
 * Keyed by opKey(serviceUuid, charUuid) using the caller's strings as given, not expanded, so
 * later server calls must use the same spelling.
 */
private var serverChars: Map<String, BluetoothGattCharacteristic> = Map()
/**
 * Last value per server characteristic, seeded from the definitions in startGattServer and
 * overwritten by sendGattServerResponse.
 */
private var serverValues: Map<String, ArrayBuffer> = Map()

/**
 * Replaced on every scan start, and reset to "" when no namePrefix is passed.
 */
private var namePrefixFilter: String = ""

// 蓝牙状态广播接收
private val stateReceiver: BleStateReceiver = BleStateReceiver()

/** 打开蓝牙适配器：处理权限请求后打开系统蓝牙。 */
val openBluetoothAdapter = fun (options: OpenBluetoothAdapterOptions?) {
  // A null adapter means the device has no Bluetooth at all. This is different from adapterOk used
  // elsewhere, and it is reported with 9020001 plus its own text.
  val adapter = getAdapter()
  if (adapter == null) {
    callFail(options?.fail, options?.complete, 9020001, "device has no bluetooth")
    return
  }
  // The state receiver is registered before any permission handling, so adapter state events flow
  // even when permission is skipped or later denied.
  ensureReceiver()

  // 按系统版本确定运行期需要的权限集合
  val perms: UTSArray<String> = UTSArray()
  // BLUETOOTH_SCAN and BLUETOOTH_CONNECT are the runtime permissions used from Android 12. Earlier
  // versions gate BLE scanning on location permission instead.
  if (useNewPermissionFlow()) {
    perms.push("android.permission.BLUETOOTH_SCAN")
    perms.push("android.permission.BLUETOOTH_CONNECT")
  } else {
    perms.push("android.permission.ACCESS_FINE_LOCATION")
    perms.push("android.permission.ACCESS_COARSE_LOCATION")
  }
  // requestPermissions === false 表示跳过权限请求，仅打开系统蓝牙开关
  val skipPermission = options?.requestPermissions == false
  if (skipPermission) {
    ensureAdapterEnabled(options)
    return
  }

  val act = UTSAndroid.getUniActivity()
  // When every permission is already granted, no dialog is shown and the adapter step follows at
  // once.
  if (act != null && UTSAndroid.checkSystemPermissionGranted(act, perms)) {
    ensureAdapterEnabled(options)
  } else {
    val act2 = UTSAndroid.getUniActivity()
    if (act2 == null) {
      callFail(options?.fail, options?.complete, 9020002)
      return
    }
    // The first callback's allRight is true only when all requested permissions are granted, so a
    // partial grant fails with 9020002. The second callback handles denial.
    UTSAndroid.requestSystemPermission(
      act2,
      perms,
      { allRight, _ ->
        if (allRight) {
          ensureAdapterEnabled(options)
        } else {
          callFail(options?.fail, options?.complete, 9020002)
        }
      },
      { _, _ ->
        callFail(options?.fail, options?.complete, 9020002)
      }
    )
  }
}

/** 关闭适配器：释放扫描 / 广播 / 服务端和全部连接。 */
val closeBluetoothAdapter = fun (options: BleCommonOptions?) {
  // Scanning stops first. Each connection is then closed with the true flag before both maps are
  // emptied, so no callback finds a half-cleared context.
  stopDiscoveryInternal()
  devices.forEach { d: DeviceCtx ->
    closeDeviceInternal(d, true)
  }
  devices.clear()
  foundDevices.clear()
  if (advertising) {
    stopAdvertiseInternal()
  }
  // The GATT server is torn down even though stopGattServer is not called directly. The result is
  // always success.
  if (gattServer != null) {
    stopServerInternal()
  }
  callSuccess(options?.success, options?.complete, OK)
}

/** 查询当前适配器状态。 */
val getBluetoothAdapterState = fun (options: GetBluetoothAdapterStateOptions) {
  val adapter = getAdapter()
  if (adapter == null) {
    val r = BleFailImpl(9020001)
    options.fail?.invoke(r)
    options.complete?.invoke(r)
    return
  }
  // Reports the adapter's enabled flag and this module's own scanning flag, not a value queried
  // from the system.
  val state = AdapterState(adapter.isEnabled(), scanning)
  options.success?.invoke(state)
  options.complete?.invoke(state)
}

/** 监听适配器状态变化。 */
val onBluetoothAdapterStateChange = fun (callback: (result: AdapterState) -> Unit) {
  ensureReceiver()
  // The user callback is both the registration key and the thing the wrapper forwards to, so off
  // must be given the same function reference.
  hub.on("adapterState", callback) { o ->
    callback(o as AdapterState)
  }
}

/** 取消监听适配器状态变化。 */
val offBluetoothAdapterStateChange = fun (callback: ((result: AdapterState) -> Unit)?) {
  hub.off("adapterState", callback)
}

/** 开始扫描：可按服务 UUID 过滤，powerLevel 决定扫描模式。 */
val startBluetoothDevicesDiscovery = fun (options: StartDiscoveryOptions) {
  // adapterOk returns null when the adapter is unusable, and scanning then fails with 9020001
  // before the scanner is requested.
  val adapter = adapterOk()
  if (adapter == null) {
    callFail(options.fail, options.complete, 9020001)
    return
  }
  val scanner = adapter.getBluetoothLeScanner()
  if (scanner == null) {
    callFail(options.fail, options.complete, 9020005, "ble scanner unavailable")
    return
  }
  // allowDuplicatesKey 为 true 时允许重复上报；否则每个设备只上报一次
  allowDuplicates = options.allowDuplicatesKey ?: false
  namePrefixFilter = options.namePrefix ?: ""
  if (!allowDuplicates) {
    discoveredOnce.clear()
  }
  // Restarting an active scan stops it first, so the reused scanCallback is never registered
  // twice.
  if (scanning) {
    stopDiscoveryInternal()
  }
  if (scanCallback == null) {
    scanCallback = BleScanCallback()
  }

  val builder = ScanSettings.Builder()
  val powerLevel = options.powerLevel ?: "medium"
  // The modes are the Android ScanSettings constants: "low" maps to 0 (LOW_POWER), "high" to 2
  // (LOW_LATENCY), and any other string, including a misspelling, to 1 (BALANCED).
  if (powerLevel == "low") {
    builder.setScanMode(0)
  } else if (powerLevel == "high") {
    builder.setScanMode(2)
  } else {
    builder.setScanMode(1)
  }
  val scanSettings = builder.build()

  val filters = ArrayList<ScanFilter>()
  val services = options.services
  // An empty filter list means no filtering. Each valid UUID adds its own filter, and Android
  // reports a result when any one filter matches.
  if (services != null && services.length > 0) {
    var i: Number = 0
    while (i < services.length) {
      try {
        filters.add(ScanFilter.Builder().setServiceUuid(ParcelUuid(UUID.fromString(expandUuid(services[i])))).build())
      } catch (e: Exception) {
        // 非法 UUID 直接跳过
      }
      i++
    }
  }
  // scanning is set and foundDevices cleared only after startScan returns, so a throwing start
  // leaves the previous state and reports 9020005 with the exception text.
  try {
    scanner.startScan(filters, scanSettings, scanCallback!!)
    scanning = true
    foundDevices.clear()
    hub.emit("adapterState", AdapterState(true, true))
    callSuccess(options.success, options.complete, OK)
  } catch (e: Exception) {
    callFail(options.fail, options.complete, 9020005, e.message)
  }
}

/** 停止蓝牙设备搜索。 */
val stopBluetoothDevicesDiscovery = fun (options: BleCommonOptions?) {
  stopDiscoveryInternal()
  callSuccess(options?.success, options?.complete, OK)
}

/** 获取已发现的设备列表。 */
val getBluetoothDevices = fun (options: GetAllDevicesOptions) {
  val list = UTSArray<BluetoothDeviceInfo>()
  foundDevices.forEach { info: BluetoothDeviceInfo ->
    list.push(info)
  }
  val result = BluetoothDevicesResult(list)
  options.success?.invoke(result)
  options.complete?.invoke(result)
}

/** 获取已连接设备列表；传入 services 时只返回含其中任一服务的设备。 */
val getConnectedBluetoothDevices = fun (options: GetConnectedDevicesOptions) {
  val devs = UTSArray<BluetoothDeviceInfo>()
  devices.forEach { c: DeviceCtx ->
    if (c.connected) {
      // matched starts true only when no services are requested. With services ["180f"], a device
      // passes only if one of its discovered services, compared through uuidToStr, equals the
      // expanded target.
      var matched = numberEquals(options.services.length, 0)
      // Services come from the last discovery. A connected device whose gatt has none keeps the
      // initial value of matched.
      val services = c.gatt?.getServices()
      if (services != null) {
        var i: Number = 0
        while (i < options.services.length) {
          val target = expandUuid(options.services[i])
          var j: Number = 0
          while (j < services.size) {
            if (uuidToStr(services[j.toInt()].getUuid()) == target) {
              matched = true
            }
            j++
          }
          i++
        }
      }
      if (matched) {
        // Only deviceId and the connected flag are meaningful here. Name and the other fields are
        // left empty, zero or null.
        devs.push(BluetoothDeviceInfo(c.deviceId, "", "", 0, true, null, null, null))
      }
    }
  }
  val result = BluetoothDevicesResult(devs)
  options.success?.invoke(result)
  options.complete?.invoke(result)
}

/** 监听发现新设备。 */
val onBluetoothDeviceFound = fun (callback: (result: BluetoothDevicesResult) -> Unit) {
  hub.on("deviceFound", callback) { o ->
    callback(o as BluetoothDevicesResult)
  }
}

/** 取消监听发现新设备。 */
val offBluetoothDeviceFound = fun (callback: ((result: BluetoothDevicesResult) -> Unit)?) {
  hub.off("deviceFound", callback)
}

/** 连接设备：timeout 大于 0 时，超时仍未连上则关闭连接并回调失败。 */
val createBLEConnection = fun (options: CreateBLEConnectionOptions) {
  val adapter = adapterOk()
  if (adapter == null) {
    callFail(options.fail, options.complete, 9020001)
    return
  }
  val device: BluetoothDevice
  try {
    // Android getRemoteDevice accepts only upper-case colon-separated MAC addresses and throws
    // IllegalArgumentException otherwise, which is why the id is upper-cased and the throw maps to
    // 9020006.
    device = adapter.getRemoteDevice(options.deviceId.toUpperCase())
  } catch (e: Exception) {
    callFail(options.fail, options.complete, 9020006, "invalid deviceId")
    return
  }
  // Contexts are keyed by the deviceId string exactly as passed. Other calls must use the same
  // case to find this entry.
  var dctx = devices.get(options.deviceId)
  if (dctx == null) {
    dctx = DeviceCtx()
    dctx.deviceId = options.deviceId
    devices.set(options.deviceId, dctx)
  }
  if (dctx.connected) {
    callFail(options.fail, options.complete, 9020007, "already connected")
    return
  }
  // A fresh callback is made per attempt, and connectGatt uses autoConnect false, which means a
  // direct connection attempt.
  val callback = BleGattCallback(options.deviceId)
  dctx.callback = callback
  // The caller's callbacks are parked in connectOp, so a later connection outcome or the timeout
  // completes them.
  dctx.connectOp = makeOp(options.success, options.fail, options.complete)
  try {
    val ctx = UTSAndroid.getAppContext()!!
    dctx.gatt = device.connectGatt(ctx, false, callback)
  } catch (e: Exception) {
    // When connectGatt throws, the context is removed so a retry starts clean.
    dctx.connectOp = null
    devices.delete(options.deviceId)
    callFail(options.fail, options.complete, 9020007, e.message)
    return
  }
  // With timeout 10000, if the context is still not connected after 10 s, it is closed, removed
  // from devices and failed with 9020007 "timeout". A missing timeout or 0 sets no timer.
  val timeoutMs: Number = options.timeout ?: 0
  if (timeoutMs > 0) {
    dctx.connectTimerId = setTimeout({
      val pending = devices.get(options.deviceId)
      if (pending != null && !pending.connected) {
        closeDeviceInternal(pending, false)
        devices.delete(options.deviceId)
        completeOp(pending.connectOp, false, null, BleFailImpl(9020007, "timeout"))
        pending.connectOp = null
      }
    }, timeoutMs) as Number
  }
}

/** 断开设备；设备不存在时同样回调成功。 */
val closeBLEConnection = fun (options: DeviceIdOptions) {
  // An unknown deviceId still counts as success, so disconnecting twice is harmless.
  val ctx = devices.get(options.deviceId)
  if (ctx == null) {
    callSuccess(options.success, options.complete, OK)
    return
  }
  closeDeviceInternal(ctx, false)
  devices.delete(options.deviceId)
  callSuccess(options.success, options.complete, OK)
}

/** 监听连接状态变化。 */
val onBLEConnectionStateChange = fun (callback: (result: BLEConnectionStateRes) -> Unit) {
  hub.on("connState", callback) { o ->
    callback(o as BLEConnectionStateRes)
  }
}

/** 取消监听连接状态变化。 */
val offBLEConnectionStateChange = fun (callback: ((result: BLEConnectionStateRes) -> Unit)?) {
  hub.off("connState", callback)
}

/**
 * 获取服务列表。
 *
 * 必须已连接，未连接返回 9020008；服务发现完成后再组装结果。
 */
val getBLEDeviceServices = fun (options: GetBLEDeviceServicesOptions) {
  // ensureConnectedCtx yields null both for unknown devices and for known but disconnected ones,
  // and both report 9020008.
  val ctx = ensureConnectedCtx(options.deviceId)
  if (ctx == null) {
    val err = BleFailImpl(9020008)
    options.fail?.invoke(err)
    options.complete?.invoke(err)
    return
  }
  // op.complete stays null because the success and fail lambdas already invoke options.complete
  // themselves, which avoids a second completion.
  val op = PendingOp()
  op.success = { _ ->
    val result = buildServices(ctx, options.withCharacteristics ?: false)
    options.success?.invoke(result)
    options.complete?.invoke(result)
  }
  op.fail = { err ->
    options.fail?.invoke(err)
    options.complete?.invoke(err)
  }
  op.complete = null
  ensureDiscovered(ctx, op)
}

/** 获取特征值。已连接才能操作：device not connected(9020008)。 */
val getBLEDeviceCharacteristics = fun (options: GetBLEDeviceCharacteristicsOptions) {
  val ctx = ensureConnectedCtx(options.deviceId)
  if (ctx == null) {
    val err = BleFailImpl(9020008)
    options.fail?.invoke(err)
    options.complete?.invoke(err)
    return
  }
  val op = PendingOp()
  // The service lookup runs only after discovery. A missing service reports 9020009 through
  // options.fail, not op.fail.
  op.success = { _ ->
    val list = UTSArray<BluetoothCharacteristicInfo>()
    val gatt = ctx.gatt!!
    val service = findService(gatt, options.serviceId)
    if (service == null) {
      val err = BleFailImpl(9020009)
      options.fail?.invoke(err)
      options.complete?.invoke(err)
    } else {
      val chars = service.getCharacteristics()
      var i: Number = 0
      while (i < chars.size) {
        list.push(charInfoOf(chars[i.toInt()]))
        i++
      }
      val result = BleCharacteristicsResult(list)
      options.success?.invoke(result)
      options.complete?.invoke(result)
    }
  }
  op.fail = { err ->
    options.fail?.invoke(err)
    options.complete?.invoke(err)
  }
  ensureDiscovered(ctx, op)
}

/** 读特征值：服务发现完成后发起读取，同一特征同时只允许一个读请求。 */
val readBLECharacteristicValue = fun (options: ReadValueOptions) {
  val ctx = ensureConnectedCtx(options.deviceId)
  if (ctx == null) {
    callFail(options.fail, options.complete, 9020008)
    return
  }
  // doRead is deferred until ensureDiscovered reports success, because findCharacteristic depends
  // on the discovered service list.
  val doRead = fun () {
    val gatt = ctx.gatt!!
    val ch = findCharacteristic(gatt, options.serviceId, options.characteristicId)
    if (ch == null) {
      callFail(options.fail, options.complete, 9020010)
      return
    }
    val key = opKey(options.serviceId, options.characteristicId)
    // One outstanding read per service/characteristic key. A second read while an entry exists
    // fails at once with "read pending".
    if (ctx.readOps.has(key)) {
      callFail(options.fail, options.complete, 9020011, "read pending")
      return
    }
    ctx.readOps.set(key, makeOp(options.success, options.fail, options.complete))
    try {
      ctx.gatt!!.readCharacteristic(ch)
    } catch (e: Exception) {
      // The pending entry is removed when readCharacteristic throws, otherwise the key would block
      // every later read.
      ctx.readOps.delete(key)
      callFail(options.fail, options.complete, 9020011, e.message)
    }
  }
  val op = PendingOp()
  op.success = { _ ->
    doRead()
  }
  op.fail = { err ->
    options.fail?.invoke(err)
    options.complete?.invoke(err)
  }
  ensureDiscovered(ctx, op)
}

/** 写特征值：value 或 valueHex 必填；本地按当前 mtu-3 做超长预检，写入经队列串行。 */
val writeBLECharacteristicValue = fun (options: WriteValueOptions) {
  val ctx = ensureConnectedCtx(options.deviceId)
  if (ctx == null) {
    callFail(options.fail, options.complete, 9020008)
    return
  }
  // resolveWriteValue returns null when neither value nor valueHex gives data, which is reported
  // as 9020019.
  val val1 = resolveWriteValue(options)
  if (val1 == null) {
    callFail(options.fail, options.complete, 9020019, "value or valueHex required")
    return
  }
  val gatt = ctx.gatt!!
  val ch = findCharacteristic(gatt, options.serviceId, options.characteristicId)
  if (ch == null) {
    callFail(options.fail, options.complete, 9020010)
    return
  }
  // 未指定 type 时按特征是否支持带响应写决定
  val type = options.type
  // "writeNoResponse" always means no response and "write" always means with response. Otherwise
  // the PROP_WRITE bit decides: properties 12 (write | writeNoRsp) gives true, and properties 4
  // gives false.
  val withResponse = type != "writeNoResponse" && (type == "write" || (ch.getProperties() and PROP_WRITE) != 0)
  // The ATT header takes 3 bytes of each packet. With mtu 23 a single write may carry at most 20
  // bytes, and a 21-byte value fails with 9020015.
  val maxLen = ctx.mtu - 3
  if (val1.byteLength > maxLen) {
    callFail(options.fail, options.complete, 9020015, "max " + maxLen.toString(10) + " bytes, use autoSplit or setBLEMTU")
    return
  }
  // Characteristic writes join the same per-device queue as CCCD descriptor writes, and pumpQueue
  // drives them one at a time.
  val write = QueuedWrite()
  write.kind = "char"
  write.serviceId = options.serviceId
  write.characteristicId = options.characteristicId
  write.value = val1
  write.response = withResponse
  write.success = options.success
  write.fail = options.fail
  ctx.queue.push(write)
  pumpQueue(ctx)
}

/** 按编码写字符串：autoSplit 时按 chunkSize 分包依次写入。 */
val writeBLECharacteristicString = fun (options: WriteStringOptions) {
  // gbk is the default encoding when none is given.
  val encoding = options.encoding ?: "gbk"
  val buffer = encodeByEncoding(options.value, encoding)
  if (options.autoSplit == true) {
    // chunkSize defaults to 20, which fits a 23-byte MTU. Every chunk still goes through the MTU
    // check in writeBLECharacteristicValue.
    val chunks = splitBuffer(buffer, options.chunkSize ?: 20)
    var index: Number = 0
    // next is a nullable var so the lambda can refer to itself. index advances only in a chunk's
    // success, so chunk k+1 is queued only after chunk k succeeds, and the first failure ends the
    // chain.
    var next: (() -> Unit)? = null
    next = {
      if (index >= chunks.length) {
        callSuccess(options.success, options.complete, OK)
      } else {
        writeBLECharacteristicValue(WriteValueOptions(
          deviceId = options.deviceId,
          serviceId = options.serviceId,
          characteristicId = options.characteristicId,
          value = chunks[index],
          type = options.type,
          success = { _ ->
            index++
            next?.invoke()
          },
          fail = { err ->
            options.fail?.invoke(err)
            options.complete?.invoke(err)
          }
        ))
      }
    }
    next?.invoke()
    return
  }
  // Without autoSplit the whole encoded buffer is one write, so text longer than mtu-3 bytes fails
  // with 9020015.
  writeBLECharacteristicValue(WriteValueOptions(
    deviceId = options.deviceId,
    serviceId = options.serviceId,
    characteristicId = options.characteristicId,
    value = buffer,
    type = options.type,
    success = options.success,
    fail = options.fail,
    complete = options.complete
  ))
}

/** 订阅/取消订阅特征值通知：先设置本地通知，再经队列写 CCCD 描述符。 */
val notifyBLECharacteristicValue = fun (options: NotifyValueOptions) {
  val ctx = ensureConnectedCtx(options.deviceId)
  if (ctx == null) {
    callFail(options.fail, options.complete, 9020008)
    return
  }
  // Notifications are enabled unless state is explicitly false.
  val enable = options.state ?: true
  val doNotify = fun () {
    val gatt = ctx.gatt!!
    val ch = findCharacteristic(gatt, options.serviceId, options.characteristicId)
    if (ch == null) {
      callFail(options.fail, options.complete, 9020010)
      return
    }
    try {
      // setCharacteristicNotification only changes local routing on Android. The peripheral starts
      // sending only after its CCCD is written.
      ctx.gatt!!.setCharacteristicNotification(ch, enable)
    } catch (e: Exception) {
      callFail(options.fail, options.complete, 9020013, e.message)
      return
    }
    val desc = ch.getDescriptor(UUID.fromString(CCCD))
    if (desc == null) {
      // 没有 CCCD 描述符，本地 setCharacteristicNotification 已生效，回 ok
      callSuccess(options.success, options.complete, OK)
      return
    }
    val write = QueuedWrite()
    write.kind = "desc"
    write.serviceId = options.serviceId
    write.characteristicId = options.characteristicId
    // The descriptor's payload is left empty, and the on or off choice travels in enableNotify for
    // the queue to apply.
    write.value = ArrayBuffer(0)
    write.response = true
    write.enableNotify = enable
    write.success = options.success
    write.fail = options.fail
    ctx.queue.push(write)
    pumpQueue(ctx)
  }
  val op = PendingOp()
  op.success = { _ ->
    doNotify()
  }
  op.fail = { err ->
    options.fail?.invoke(err)
    options.complete?.invoke(err)
  }
  ensureDiscovered(ctx, op)
}

/** 监听特征值变化。 */
val onBLECharacteristicValueChange = fun (callback: (result: BLECharacteristicValueChangeRes) -> Unit) {
  hub.on("valueChange", callback) { o ->
    callback(o as BLECharacteristicValueChangeRes)
  }
}

/** 取消监听特征值变化。 */
val offBLECharacteristicValueChange = fun (callback: ((result: BLECharacteristicValueChangeRes) -> Unit)?) {
  hub.off("valueChange", callback)
}

// 字符串监听：记录用户回调与包装后的回调，便于取消
private val stringListeners: UTSArray<StringListener> = UTSArray()

/** 以字符串形式监听特征值变化，默认按 gbk 解码。 */
val onBLECharacteristicString = fun (callback: (result: BLECharacteristicStringChangeRes) -> Unit, encoding: String?) {
  val enc = encoding ?: "gbk"
  // The wrapper decodes each raw value event into text with the encoding captured at registration
  // time.
  val wrapped = { o: Any? ->
    val res = o as BLECharacteristicValueChangeRes
    callback(BLECharacteristicStringChangeRes(res.deviceId, res.serviceId, res.characteristicId, decodeByEncoding(res.value, enc)))
  }
  stringListeners.push(StringListener(callback, wrapped))
  // The wrapper serves as both the hub key and the handler, so removing it needs the wrapper
  // itself, which is why stringListeners keeps the user and wrapper pair.
  hub.on("valueChange", wrapped, wrapped)
}

/** 取消字符串监听；不传回调时取消全部。 */
val offBLECharacteristicString = fun (callback: ((result: BLECharacteristicStringChangeRes) -> Unit)?) {
  // Every entry whose user callback matches is removed. For listeners [A, B, A], off(A)
  // unregisters both A wrappers and keeps [B], and a null callback removes all of them.
  val keep = UTSArray<StringListener>()
  var i: Number = 0
  while (i < stringListeners.length) {
    val listener = stringListeners[i]
    if (callback != null && listener.user !== callback) {
      keep.push(listener)
    } else {
      hub.off("valueChange", listener.wrapped)
    }
    i++
  }
  // The list is rebuilt in place because stringListeners is a val shared across calls.
  stringListeners.splice(0, stringListeners.length)
  var j: Number = 0
  while (j < keep.length) {
    stringListeners.push(keep[j])
    j++
  }
}

/** 设置最大传输单元；同一设备同时只允许一个 MTU 请求。 */
val setBLEMTU = fun (options: SetBLEMTUOptions) {
  val ctx = ensureConnectedCtx(options.deviceId)
  if (ctx == null) {
    val err = BleFailImpl(9020008)
    options.fail?.invoke(err)
    options.complete?.invoke(err)
    return
  }
  // Only one MTU request per device may be outstanding, and a second request fails immediately
  // with 9020014.
  if (ctx.mtuOp != null) {
    callFail(options.fail, options.complete, 9020014, "mtu request pending")
    return
  }
  val op = PendingOp()
  op.success = { result ->
    options.success?.invoke(result as BleMTUResult)
    options.complete?.invoke(result)
  }
  op.fail = { err ->
    options.fail?.invoke(err)
    options.complete?.invoke(err)
  }
  // The op is stored before requestMtu so the callback can find it, and it is cleared again if the
  // call throws.
  ctx.mtuOp = op
  try {
    val gatt = ctx.gatt!!
    gatt.requestMtu(options.mtu.toInt())
  } catch (e: Exception) {
    ctx.mtuOp = null
    callFail(options.fail, options.complete, 9020014, e.message)
  }
}

/** 启动 BLE 广播：支持服务 UUID 与厂商数据（前两字节为小端 companyId），不支持原始 advertiseData。 */
val startBLEAdvertising = fun (options: AdvertiseOptions) {
  val adapter = adapterOk()
  if (adapter == null) {
    callFail(options.fail, options.complete, 9020001)
    return
  }
  // Devices without multiple-advertisement support cannot advertise through BluetoothLeAdvertiser,
  // so this reports 9020017 early.
  if (!adapter.isMultipleAdvertisementSupported()) {
    callFail(options.fail, options.complete, 9020017)
    return
  }
  // Arbitrary raw advertising bytes cannot be passed to the Android builder API, so they are
  // rejected with 9020019.
  if (options.advertiseData != null) {
    callFail(options.fail, options.complete, 9020019, "raw advertiseData not supported on Android, use serviceUUIDs/manufacturerData")
    return
  }
  val advertiser = adapter.getBluetoothLeAdvertiser()
  if (advertiser == null) {
    callFail(options.fail, options.complete, 9020017)
    return
  }
  // A running advertisement is stopped with its old callback before the new one starts, so only
  // one advertisement is active at a time.
  if (advertising) {
    // 已在广播则先停止，以应用最新广播内容
    val oldCallback = advertiseCallback
    if (oldCallback != null) {
      advertiser.stopAdvertising(oldCallback)
      advertising = false
    }
  }
  // Mode 2 is ADVERTISE_MODE_LOW_LATENCY, and timeout 0 means no time limit. Connectable defaults
  // to true.
  val settings = AdvertiseSettings.Builder()
    .setAdvertiseMode(2)
    .setTxPowerLevel(mapTxPower(options.txPower))
    .setConnectable(options.connectable ?: true)
    .setTimeout(0)
    .build()
  val dataBuilder = AdvertiseData.Builder()
  // TX power is left out and the device name is off by default, which saves space in the 31-byte
  // legacy advertising payload.
  dataBuilder.setIncludeTxPowerLevel(false)
  dataBuilder.setIncludeDeviceName(options.includeDeviceName ?: false)
  val serviceUUIDs = options.serviceUUIDs
  if (serviceUUIDs != null) {
    var i: Number = 0
    while (i < serviceUUIDs.length) {
      try {
        dataBuilder.addServiceUuid(ParcelUuid(UUID.fromString(expandUuid(serviceUUIDs[i]))))
      } catch (e: Exception) {
        // 非法 UUID 直接跳过
      }
      i++
    }
  }
  val manufacturerData = options.manufacturerData
  // The first two bytes form a little-endian company id and the rest is the payload. For bytes
  // [0x34, 0x12, 0xAA], the id is 0x1234 and the payload is [0xAA]. Data shorter than 2 bytes is
  // ignored.
  if (manufacturerData != null && manufacturerData.byteLength >= 2) {
    val bytes = Uint8Array(manufacturerData)
    val companyId = bytes[0].or(bytes[1].shl(8))
    val payload = ByteBuffer.allocate((bytes.length - 2).toInt())
    var i: Number = 2
    while (i < bytes.length) {
      payload.put(bytes[i].toByte())
      i++
    }
    dataBuilder.addManufacturerData(companyId.toInt(), payload.array())
  }
  // The start outcome arrives asynchronously on this callback. An error code is reported as
  // 9020016 with the Android code in the text.
  val callback = BleAdvertiseCallback()
  callback.onStartErr = { errorCode: Number ->
    callFail(options.fail, options.complete, 9020016, "android errorCode " + errorCode.toString(10))
  }
  callback.onStarted = {
    callSuccess(options.success, options.complete, OK)
  }
  // The callback is stored before starting, so a later stop or restart can pass the same instance
  // to the advertiser.
  advertiseCallback = callback
  try {
    val scanResponseData = options.scanResponseData
    // Scan response bytes use the same company-id layout. With fewer than 2 bytes, the response
    // carries only the optional device name.
    if (scanResponseData != null) {
      val responseBuilder = AdvertiseData.Builder()
      responseBuilder.setIncludeDeviceName(options.includeDeviceName ?: false)
      val bytes = Uint8Array(scanResponseData)
      if (bytes.length >= 2) {
        val companyId = bytes[0].or(bytes[1].shl(8))
        val payload = ByteBuffer.allocate((bytes.length - 2).toInt())
        var i: Number = 2
        while (i < bytes.length) {
          payload.put(bytes[i].toByte())
          i++
        }
        responseBuilder.addManufacturerData(companyId.toInt(), payload.array())
      }
      advertiser.startAdvertising(settings, dataBuilder.build(), responseBuilder.build(), callback)
    } else {
      advertiser.startAdvertising(settings, dataBuilder.build(), callback)
    }
  } catch (e: Exception) {
    // A throwing start clears the stored callback, so a later stop does not refer to an
    // advertisement that never began.
    advertising = false
    advertiseCallback = null
    callFail(options.fail, options.complete, 9020016, e.message)
  }
}

/** 停止 BLE 广播；幂等，未在广播也会成功。 */
val stopBLEAdvertising = fun (options: BleCommonOptions?) {
  // Stopping is idempotent and always reports success.
  if (advertising) {
    stopAdvertiseInternal()
  }
  callSuccess(options?.success, options?.complete, OK)
}

/** 监听广播状态变化。 */
val onBLEAdvertisingStateChange = fun (callback: (result: BleAdvertisingStateRes) -> Unit) {
  hub.on("advState", callback) { o ->
    callback(o as BleAdvertisingStateRes)
  }
}

/** 取消监听广播状态变化。 */
val offBLEAdvertisingStateChange = fun (callback: ((result: BleAdvertisingStateRes) -> Unit)?) {
  hub.off("advState", callback)
}

/** 启动 GATT Server：已启动则先停止，再按定义重建服务与特征（每个特征附带 CCCD）。 */
val startGattServer = fun (options: StartGattServerOptions) {
  val adapter = adapterOk()
  if (adapter == null) {
    callFail(options.fail, options.complete, 9020001)
    return
  }
  // Starting again replaces the old server and clears its characteristic and value maps before the
  // new definitions are built.
  if (gattServer != null) {
    stopServerInternal()
  }
  serverChars.clear()
  serverValues.clear()
  serverCallback = BleGattServerCallback()
  try {
    val ctx = UTSAndroid.getAppContext()!!
    val server = BleCompat.openGattServer(adapter, ctx, serverCallback!!)
    if (server == null) {
      callFail(options.fail, options.complete, 9020018)
      return
    }
    gattServer = server
    var i: Number = 0
    while (i < options.services.length) {
      val serviceDef = options.services[i]
      // Type 0 is SERVICE_TYPE_PRIMARY.
      val service = BluetoothGattService(UUID.fromString(expandUuid(serviceDef.uuid)), 0)
      var j: Number = 0
      while (j < serviceDef.characteristics.length) {
        val charDef = serviceDef.characteristics[j]
        val ch = BluetoothGattCharacteristic(
          UUID.fromString(expandUuid(charDef.uuid)),
          propMask(charDef.properties),
          permMask(charDef.permissions)
        )
        if (charDef.value != null) {
          ch.setValue(toByteArray(charDef.value!!))
          // The initial value is both set on the characteristic and remembered in serverValues
          // under the raw UUID strings.
          serverValues.set(opKey(serviceDef.uuid, charDef.uuid), charDef.value!!)
        }
        // Every characteristic gets a CCCD that clients can read and write, starting at two zero
        // bytes, which means notifications and indications are off.
        val cccd = BluetoothGattDescriptor(UUID.fromString(CCCD), PERM_READ or PERM_WRITE)
        cccd.setValue(twoBytes(0, 0))
        ch.addDescriptor(cccd)
        service.addCharacteristic(ch)
        // Registration uses the raw definition strings, so sendGattServerResponse and
        // sendGattServerNotification must use the same serviceId and characteristicId spelling.
        serverChars.set(opKey(serviceDef.uuid, charDef.uuid), ch)
        j++
      }
      // Success is reported once all addService calls have returned without throwing.
      server.addService(service)
      i++
    }
    callSuccess(options.success, options.complete, OK)
  } catch (e: Exception) {
    gattServer = null
    serverCallback = null
    callFail(options.fail, options.complete, 9020018, e.message)
  }
}

/** 停止 GATT Server；幂等。 */
val stopGattServer = fun (options: BleCommonOptions?) {
  stopServerInternal()
  callSuccess(options?.success, options?.complete, OK)
}

/** 监听服务端读请求。 */
val onGattServerReadRequest = fun (callback: (result: GattServerRequestRes) -> Unit) {
  hub.on("serverRead", callback) { o ->
    callback(o as GattServerRequestRes)
  }
}

/** 取消监听服务端读请求。 */
val offGattServerReadRequest = fun (callback: ((result: GattServerRequestRes) -> Unit)?) {
  hub.off("serverRead", callback)
}

/** 监听服务端写请求。 */
val onGattServerWriteRequest = fun (callback: (result: GattServerRequestRes) -> Unit) {
  hub.on("serverWrite", callback) { o ->
    callback(o as GattServerRequestRes)
  }
}

/** 取消监听服务端写请求。 */
val offGattServerWriteRequest = fun (callback: ((result: GattServerRequestRes) -> Unit)?) {
  hub.off("serverWrite", callback)
}

/** 监听服务端连接状态变化。 */
val onGattServerConnectionStateChange = fun (callback: (result: GattServerConnectionRes) -> Unit) {
  hub.on("serverConn", callback) { o ->
    callback(o as GattServerConnectionRes)
  }
}

/** 取消监听服务端连接状态变化。 */
val offGattServerConnectionStateChange = fun (callback: ((result: GattServerConnectionRes) -> Unit)?) {
  hub.off("serverConn", callback)
}

/** 回复客户端的读/写请求，同时记录该特征的最新值。 */
val sendGattServerResponse = fun (options: ServerResponseOptions) {
  val s = gattServer
  if (s == null) {
    callFail(options.fail, options.complete, 9020018, "gatt server not started")
    return
  }
  val adapter = adapterOk()
  if (adapter == null) {
    callFail(options.fail, options.complete, 9020001)
    return
  }
  val device: BluetoothDevice
  try {
    device = adapter.getRemoteDevice(options.deviceId.toUpperCase())
  } catch (e: Exception) {
    callFail(options.fail, options.complete, 9020006)
    return
  }
  // Responses are allowed only for characteristics defined by startGattServer under the same key.
  if (serverChars.get(opKey(options.serviceId, options.characteristicId)) == null) {
    callFail(options.fail, options.complete, 9020010)
    return
  }
  val val1 = resolveServerValue(options.value, options.valueHex)
  // The recorded value falls back to an empty buffer, while sendResponse itself receives null when
  // no value was given.
  serverValues.set(opKey(options.serviceId, options.characteristicId), val1 ?: ArrayBuffer(0))
  try {
    // The offset is always 0, and status defaults to 0 when none is given.
    s.sendResponse(
      device,
      options.requestId.toInt(),
      (options.status ?: 0).toInt(),
      0,
      if (val1 != null) toByteArray(val1) else null
    )
    callSuccess(options.success, options.complete, OK)
  } catch (e: Exception) {
    callFail(options.fail, options.complete, 9020099, e.message)
  }
}

/** 向指定客户端推送特征值通知；indicate 为 true 时需对端确认。 */
val sendGattServerNotification = fun (options: ServerNotifyOptions) {
  val s = gattServer
  if (s == null) {
    callFail(options.fail, options.complete, 9020018, "gatt server not started")
    return
  }
  val adapter = adapterOk()
  if (adapter == null) {
    callFail(options.fail, options.complete, 9020001)
    return
  }
  val device: BluetoothDevice
  try {
    device = adapter.getRemoteDevice(options.deviceId.toUpperCase())
  } catch (e: Exception) {
    callFail(options.fail, options.complete, 9020006)
    return
  }
  val c = serverChars.get(opKey(options.serviceId, options.characteristicId))
  if (c == null) {
    callFail(options.fail, options.complete, 9020010)
    return
  }
  val val1 = resolveServerValue(options.value, options.valueHex)
  if (val1 == null) {
    callFail(options.fail, options.complete, 9020019, "value or valueHex required")
    return
  }
  try {
    // The value must be set on the characteristic before notifyCharacteristicChanged, because
    // Android sends the characteristic's current value. With indicate false the notification needs
    // no acknowledgement from the client.
    c.setValue(toByteArray(val1))
    s.notifyCharacteristicChanged(device, c, options.indicate ?: false)
    callSuccess(options.success, options.complete, OK)
  } catch (e: Exception) {
    callFail(options.fail, options.complete, 9020012, e.message)
  }
}
