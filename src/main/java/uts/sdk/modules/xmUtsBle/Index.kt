/*
 * Holds the whole BLE module: its top-level state, the entry points that the app and the JS bridge
 * call, and the helpers behind them, in the sections below. Every state property is initialised
 * where it is declared, so any entry point may run first. Nullable vars start as null or false and
 * can be read at any time. The PROP and PERM values are read from
 * BluetoothGattCharacteristic once, when the file's properties initialise, and never change after
 * that.
 */
package uts.sdk.modules.xmUtsBle

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.ParcelUuid
import com.xm.ble.compat.BleCompat
import io.dcloud.uts.*
import io.dcloud.uts.ArrayBuffer
import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSNumber
import io.dcloud.uts.UTSRegExp
import io.dcloud.uts.Uint8Array
import io.dcloud.uts._uA
import io.dcloud.uts._uO
import io.dcloud.uts.and
import io.dcloud.uts.charCodeAt
import io.dcloud.uts.clearTimeout
import io.dcloud.uts.compareTo
import io.dcloud.uts.fromCharCode
import io.dcloud.uts.inc
import io.dcloud.uts.indexOf
import io.dcloud.uts.minus
import io.dcloud.uts.numberEquals
import io.dcloud.uts.or
import io.dcloud.uts.plus
import io.dcloud.uts.setTimeout
import io.dcloud.uts.shl
import io.dcloud.uts.shr
import io.dcloud.uts.split
import io.dcloud.uts.times
import io.dcloud.uts.toString
import io.dcloud.uts.toUpperCase
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction
import java.util.UUID
import kotlin.jvm.internal.Ref

// Module-wide state of the BLE module: cached callbacks, flags, GATT server handles,
// the event hub, device registries and the function references exposed to the bridge.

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

/**
 * 启动蓝牙适配器
 * 打开蓝牙适配器：处理权限请求后打开系统蓝牙。
 * @param options - 初始化蓝牙模块参数
 * @param options.success BLE 初始化成功回调
 * @param options.fail BLE 初始化失败回调
 * @param options.complete BLE 初始化完成回调
 */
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

/**
 * 关闭蓝牙适配器
 * 关闭适配器：释放扫描 / 广播 / 服务端和全部连接。
 * @param options - 关闭蓝牙模块参数
 * @param options.success BLE 关闭成功回调
 * @param options.fail BLE 关闭失败回调
 * @param options.complete BLE 关闭完成回调
 */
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

/**
 * 获取蓝牙适配器状态
 * 查询当前适配器状态。
 * @param options - 蓝牙适配器状态参数
 * @param options.success 获取蓝牙适配器状态成功回调
 * @param options.fail 获取蓝牙适配器状态失败回调
 * @param options.complete 获取蓝牙适配器状态完成回调
 */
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

/**
 * 监听蓝牙适配器状态变化
 * 监听适配器状态变化。
 * @param callback - 蓝牙适配器状态变化的回调函数
 */
val onBluetoothAdapterStateChange = fun (callback: (result: AdapterState) -> Unit) {
  ensureReceiver()
  // The user callback is both the registration key and the thing the wrapper forwards to, so off
  // must be given the same function reference.
  hub.on("adapterState", callback) { o ->
    callback(o as AdapterState)
  }
}

/**
 * 取消监听蓝牙适配器状态变化事件
 * 取消监听适配器状态变化。
 * @param callback - 可选。蓝牙适配器状态变化的回调函数，若不传入则取消所有监听
 */
val offBluetoothAdapterStateChange = fun (callback: ((result: AdapterState) -> Unit)?) {
  hub.off("adapterState", callback)
}

/**
 * 开始搜寻附近的蓝牙外围设备
 * 开始扫描：可按服务 UUID 过滤，powerLevel 决定扫描模式。
 * @param options - 开始搜寻附近的蓝牙外围设备参数
 * @param options.allowDuplicatesKey 是否允许重复上报同一设备
 * @param options.powerLevel 扫描模式
 * @param options.success api 调用成功的回调函数
 * @param options.fail 调用失败的回调函数
 * @param options.complete 接口调用结束的回调函数
 */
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
  // "low" maps to LOW_POWER, "high" to LOW_LATENCY, and any other string, including a misspelling,
  // to BALANCED.
  if (powerLevel == "low") {
    builder.setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
  } else if (powerLevel == "high") {
    builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
  } else {
    builder.setScanMode(ScanSettings.SCAN_MODE_BALANCED)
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

/**
 * 停止搜寻附近的蓝牙外围设备
 * 停止蓝牙设备搜索。
 * @param options - 停止搜寻附近的蓝牙外围设备参数
 * @param options.success 停止搜寻附近的蓝牙外围设备成功回调
 * @param options.fail 停止搜寻附近的蓝牙外围设备失败回调
 * @param options.complete 停止搜寻附近的蓝牙外围设备完成回调
 */
val stopBluetoothDevicesDiscovery = fun (options: BleCommonOptions?) {
  stopDiscoveryInternal()
  callSuccess(options?.success, options?.complete, OK)
}

/**
 * 获取所有已发现的蓝牙设备
 * 获取已发现的设备列表。
 * @param options - 获取所有已发现的蓝牙设备参数
 * @param options.success 获取所有已发现的蓝牙设备成功回调
 * @param options.fail 获取所有已发现的蓝牙设备失败回调
 * @param options.complete 获取所有已发现的蓝牙设备完成回调
 */
val getBluetoothDevices = fun (options: GetAllDevicesOptions) {
  val list = UTSArray<BluetoothDeviceInfo>()
  foundDevices.forEach { info: BluetoothDeviceInfo ->
    list.push(info)
  }
  val result = BluetoothDevicesResult(list)
  options.success?.invoke(result)
  options.complete?.invoke(result)
}

/**
 * 获取处于已连接状态的设备
 * 获取已连接设备列表；传入 services 时只返回含其中任一服务的设备。
 * @param options - 获取处于已连接状态的设备参数
 * @param options.success 获取处于已连接状态的设备成功回调
 * @param options.fail 获取处于已连接状态的设备失败回调
 * @param options.complete 获取处于已连接状态的设备完成回调
 */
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

/**
 * 监听寻找到新设备的事件
 * 监听发现新设备。
 * @param callback - 当搜索到新设备的事件回调
 */
val onBluetoothDeviceFound = fun (callback: (result: BluetoothDevicesResult) -> Unit) {
  hub.on("deviceFound", callback) { o ->
    callback(o as BluetoothDevicesResult)
  }
}

/**
 * 取消监听寻找到新设备的事件
 * 取消监听发现新设备。
 * @param callback - 当搜索到新设备的事件回调，若不传入则取消所有监听
 */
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
    }, timeoutMs)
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
  val value = resolveWriteValue(options)
  if (value == null) {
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
  if (value.byteLength > maxLen) {
    callFail(options.fail, options.complete, 9020015, "max " + maxLen.toString(10) + " bytes, use autoSplit or setBLEMTU")
    return
  }
  // Characteristic writes join the same per-device queue as CCCD descriptor writes, and pumpQueue
  // drives them one at a time.
  val write = QueuedWrite()
  write.kind = "char"
  write.serviceId = options.serviceId
  write.characteristicId = options.characteristicId
  write.value = value
  write.isResponse = withResponse
  write.success = options.success
  write.fail = options.fail
  write.complete = options.complete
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
    val index = Ref.ObjectRef<Number>()
    index.element = 0
    // next is held in a Ref so the lambda can refer to itself. index advances only in a chunk's
    // success, so chunk k+1 is queued only after chunk k succeeds, splitInterval ms later, and the
    // first failure ends the chain.
    val next = Ref.ObjectRef<(() -> Unit)?>()
    next.element = {
      if (index.element >= chunks.length) {
        callSuccess(options.success, options.complete, OK)
      } else {
        writeBLECharacteristicValue(WriteValueOptions(
          deviceId = options.deviceId,
          serviceId = options.serviceId,
          characteristicId = options.characteristicId,
          value = chunks[index.element],
          type = options.type,
          success = { res ->
            writeChunkTick(index, options, next, res)
          },
          fail = { err ->
            options.fail?.invoke(err)
            options.complete?.invoke(err)
          }
        ))
      }
    }
    next.element?.invoke()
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
    write.isResponse = true
    write.enableNotify = enable
    write.success = options.success
    write.fail = options.fail
    write.complete = options.complete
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
    onStringValueChange(callback, enc, o)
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
  // Timeout 0 means no time limit. Connectable defaults to true.
  val settings = AdvertiseSettings.Builder()
    .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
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
      val service = BluetoothGattService(UUID.fromString(expandUuid(serviceDef.uuid)), BluetoothGattService.SERVICE_TYPE_PRIMARY)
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
        cccd.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)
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
val sendGattServerResponse = fun (options: GattServerResponseOptions) {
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
  val value = resolveServerValue(options.value, options.valueHex)
  // The recorded value falls back to an empty buffer, while sendResponse itself receives null when
  // no value was given.
  serverValues.set(opKey(options.serviceId, options.characteristicId), value ?: ArrayBuffer(0))
  try {
    // The offset is always 0, and status defaults to 0 when none is given.
    s.sendResponse(
      device,
      options.requestId.toInt(),
      (options.status ?: 0).toInt(),
      0,
      if (value != null) toByteArray(value) else null
    )
    callSuccess(options.success, options.complete, OK)
  } catch (e: Exception) {
    callFail(options.fail, options.complete, 9020099, e.message)
  }
}

/** 向指定客户端推送特征值通知；indicate 为 true 时需对端确认。 */
val sendGattServerNotification = fun (options: GattServerNotifyOptions) {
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
  val value = resolveServerValue(options.value, options.valueHex)
  if (value == null) {
    callFail(options.fail, options.complete, 9020019, "value or valueHex required")
    return
  }
  try {
    // The value must be set on the characteristic before notifyCharacteristicChanged, because
    // Android sends the characteristic's current value. With indicate false the notification needs
    // no acknowledgement from the client.
    c.setValue(toByteArray(value))
    s.notifyCharacteristicChanged(device, c, options.indicate ?: false)
    callSuccess(options.success, options.complete, OK)
  } catch (e: Exception) {
    callFail(options.fail, options.complete, 9020012, e.message)
  }
}

/*
 * Converts between strings, held as UTF-16 code units, and byte buffers in UTF-8 or GBK. UTF-8 is
 * computed bit by bit, while GBK depends on lookup tables. ensureTables builds these tables once
 * from the rows returned by gbkDecodingRows and stores them in the two top-level caches.
 * decodeGBK and encodeGBK both call ensureTables before any lookup. The two ByEncoding functions
 * choose GBK only for the exact lowercase name "gbk"; any other name falls back to UTF-8.
 */

// ========== 数据转换：UTS + Android平台 ==========
// 中文说明：分别实现字符串与字节数组的 UTF-8/GBK 编码解码

// GBK 转换使用的常量池（无需外部文件）
/**
 * Both caches begin as null, so a reader has to check for null and build the value before use.
 */
var decodeRowsCache : UTSArray<UTSArray<String>>? = null;
/**
 * Maps a code point to its GBK pair packed as lead*0x100+trail. It stays null until ensureTables
 * assigns it together with decodeRowsCache.
 */
var encodeMapCache : Map<Number, Number>? = null;

// GBK 表：由平台 GBK 字符集逐对解码生成。行对应首字节 0x81..0xFE，用 \u0002 分隔；每行 190 格对应
// 尾字节 0x40..0x7E 与 0x80..0xFE，用 \u0001 分隔；无映射的格为空串
fun gbkBlob(): String {
    val decoder = Charset.forName("GBK").newDecoder()
        .onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT)
    val rows = ArrayList<String>()
    for (lead in 0x81..0xFE) {
        val cells = ArrayList<String>()
        for (trail in (0x40..0x7E) + (0x80..0xFE)) {
            val text = try {
                decoder.decode(ByteBuffer.wrap(byteArrayOf(lead.toByte(), trail.toByte()))).toString()
            } catch (e: CharacterCodingException) {
                ""
            }
            cells.add(if (text.codePointCount(0, text.length) == 1) text else "")
        }
        rows.add(cells.joinToString("\u0001"))
    }
    return rows.joinToString("\u0002")
}

// GBK 分路表：把 blob 拆分为解码行 (Array<Array<String>>)，row 用 \x02 分隔，cell 用 \x01 分隔
fun gbkDecodingRows(): UTSArray<UTSArray<String>> {
    val rows = UTSArray<UTSArray<String>>()
    val parts = gbkBlob().split("\u0002")
    var i: Number = 0
    while(i < parts.length) {
        val row = parts[i] ?: ""
        rows.push(row.split("\u0001"))
        i++
    }
    return rows
}

fun encodeUtf8(text: String): ArrayBuffer {
    // One UTF-16 unit needs at most 3 bytes and a surrogate pair (two units) needs 4, so
    // length*4+1 can never overflow. The unused tail is dropped later.
    val bytes = Uint8Array(text.length * 4 + 1)
    var offset: Number = 0
    var i: Number = 0
    while(i < text.length) {
        var code = text.charCodeAt(i) ?: 0
        var step: Number = 1
        // An unpaired high surrogate keeps step 1 and is written as its own 3-byte sequence.
        if(code >= 0xD800 && code <= 0xDBFF && i + 1 < text.length) {
            val next = text.charCodeAt(i + 1) ?: 0
            if(next >= 0xDC00 && next <= 0xDFFF) {
                val high = code - 0xD800;
                val low = next - 0xDC00;
                // Example: D83D DE00 gives high 0x3D and low 0x200, so (0x3D shl 10)+0x200+0x10000
                // = 0x1F600.
                code = (high shl 10) + low + 0x10000
                step = 2
            }
        }
        if(code < 0x80) {
            bytes.set(offset, code)
            offset += 1
        } else if(code < 0x800) {
            // Example: é (0xE9) becomes 0xC0|3 = 0xC3, then 0x80|0x29 = 0xA9.
            bytes.set(offset, (0xC0 or (code shr 6)))
            bytes.set(offset + 1, (0x80 or (code and 0x3F)))
            offset += 2
        } else if(code < 0x10000) {
            bytes.set(offset, (0xE0 or (code shr 12)))
            bytes.set(offset + 1, (0x80 or ((code shr 6) and 0x3F)))
            bytes.set(offset + 2, (0x80 or (code and 0x3F)))
            offset += 3
        } else {
            bytes.set(offset, (0xF0 or (code shr 18)))
            bytes.set(offset + 1, (0x80 or ((code shr 12) and 0x3F)))
            bytes.set(offset + 2, (0x80 or ((code shr 6) and 0x3F)))
            bytes.set(offset + 3, (0x80 or (code and 0x3F)))
            offset += 4
        }
        i += step
    }
    // Only the bytes actually written are copied, so the returned buffer's length equals the
    // encoded length.
    val trimmed = Uint8Array(offset)
    i = 0
    while(i < offset) {
        trimmed.set(i, bytes[i] ?: 0)
        i++
    }
    return trimmed.buffer!!
}

fun decodeUtf8(buffer: ArrayBuffer): String {
    val u8 = Uint8Array(buffer)
    var s = ""
    var i: Number = 0
    while(i < u8.length) {
        val b0 = u8[i] ?: 0
        if(b0 < 0x80) {
            s += String.fromCharCode(b0)
            i += 1
            continue
        }
        var extra: Int = 0;
        var code: Number = 0;
        // The lead byte's high bits set how many continuation bytes follow, and its low bits start
        // the code point.
        if((b0 and 0xE0) == 0xC0) {
            extra = 1;
            code = b0 and 0x1F
        } else if((b0 and 0xF0) == 0xE0) {
            extra = 2;
            code = b0 and 0x0F
        } else if((b0 and 0xF8) == 0xF0) {
            extra = 3;
            code = b0 and 0x07
        } else {
            // A stray continuation byte, or a lead byte of 0xF8 or higher, gives one U+FFFD per
            // byte.
            s += "\uFFFD"
            i += 1
            continue
        }
        // A sequence cut off by the end of the buffer gives U+FFFD and moves one byte forward.
        if(i + extra >= u8.length) {
            s += "\uFFFD"
            i += 1
            continue
        }
        var ok = true
        var j: Number = 1
        while(j <= extra) {
            val bj = u8[(i + j)] ?: 0
            if((bj and 0xC0) != 0x80) {
                ok = false
                break
            }
            code = (code shl 6) or (bj and 0x3F)
            j++
        }
        if(!ok) {
            s += "\uFFFD"
            // Moving only one byte lets the bad continuation byte be read again as a possible lead
            // byte.
            i += 1
            continue
        }
        if(code < 0x10000) {
            s += String.fromCharCode(code)
        } else {
            // Code points above 0xFFFF are split back into surrogates. Example: 0x1F600 gives
            // u=0xF600, hi=0xD83D, lo=0xDE00.
            val u = code - 0x10000;
            val hi = 0xD800 + (u shr 10);
            val lo = 0xDC00 + (u and 0x3FF);
            s += String.fromCharCode(hi).toString() + String.fromCharCode(lo)
        }
        i += (extra + 1)
    }
    return s
}

// 一次性构建解码行与编码映射 (Map<Number, Number>)
fun ensureTables() {
    // A non-null decodeRowsCache marks that the tables are built. Both caches are assigned only
    // after the loop ends.
    if(decodeRowsCache != null) return;
    val rows = gbkDecodingRows()
    val d = UTSArray<UTSArray<String>>()
    val e = Map<Number, Number>()
    var r: Number = 0
    while(r < rows.length) {
        val row = rows[r];
        d.push(row)
        var c: Number = 0
        while(c < row.length) {
            val str = row[c];
            if(str.length == 0) {
                c++
                continue
            }
            // Cells 0..0x3E map to trail bytes 0x40..0x7E, and cell 0x3F onward maps to 0x80
            // onward, so 0x7F is skipped. Example: r=0, c=0x3F gives 0x8180.
            val trailByte = if(c < 0x3F) {
                0x40 + c
            } else {
                0x80 + (c - 0x3F)
            }
            val b1 = r + 0x81;
            val c0 = str.charCodeAt(0) ?: 0
            if(str.length == 1) {
                // If a character appears in more than one cell, the later cell overwrites the
                // earlier entry.
                e.set(c0, b1 * 0x100 + trailByte)
            } else if(str.length == 2 && c0 >= 0xD800 && c0 <= 0xDBFF) {
                val c1 = str.charCodeAt(1) ?: 0
                if(c1 >= 0xDC00 && c1 <= 0xDFFF) {
                    val s1 = c0 - 0xD800;
                    val s2 = c1 - 0xDC00;
                    val codePoint = 0x10000 + (s1 * 0x400 + s2);
                    e.set(codePoint, b1 * 0x100 + trailByte)
                }
            }
            c++
        }
        r++
    }
    decodeRowsCache = d
    encodeMapCache = e
}

fun decodeGBK(buffer: ArrayBuffer): String {
    ensureTables()
    val u8 = Uint8Array(buffer)
    val out = UTSArray<String>()
    var i: Number = 0
    while(i < u8.length) {
        val b0 = u8[i] ?: 0
        if(b0 < 0x80) {
            out.push(String.fromCharCode(b0))
            i += 1
            continue
        }
        // The single byte 0x80 decodes to the euro sign, matching the special case in encodeGBK.
        if(b0 == 0x80) {
            out.push("\u20AC")
            i += 1
            continue
        }
        // Lead byte 0xFF, or a lead byte with no following byte, falls through to U+FFFD.
        if(b0 <= 0xFE && i + 1 < u8.length) {
            val b1 = u8[i + 1] ?: 0
            var str = ""
            if((b1 >= 0x40 && b1 <= 0x7E) || (b1 >= 0x80 && b1 <= 0xFE)) {
                // This is the inverse of the mapping in ensureTables. Example: 0x80 minus 0x41
                // gives 0x3F.
                val trailIndex = if(b1 < 0x7F) {
                    b1 - 0x40
                } else {
                    b1 - 0x41
                }
                val row = decodeRowsCache!![b0 - 0x81];
                if(trailIndex < row.length) {
                    str = row[trailIndex]
                }
            }
            if(str.length > 0) {
                out.push(str)
                i += 2
            } else {
                // Only the lead byte is consumed, so the next byte is checked again and may turn
                // out to be ASCII.
                out.push("\uFFFD")
                i += 1
            }
            continue
        }
        out.push("\uFFFD")
        i += 1
    }
    return out.join("")
}

fun encodeGBK(text: String): ArrayBuffer {
    ensureTables()
    // Each unit produces at most two bytes, and a surrogate pair (two units) also produces two.
    val bytes = Uint8Array(text.length * 2 + 2)
    var offset: Number = 0
    var i: Number = 0
    while(i < text.length) {
        var code = text.charCodeAt(i) ?: 0
        var step: Number = 1
        if(code >= 0xD800 && code <= 0xDBFF && i + 1 < text.length) {
            val next = text.charCodeAt(i + 1) ?: 0
            if(next >= 0xDC00 && next <= 0xDFFF) {
                val s1 = code - 0xD800;
                val s2 = next - 0xDC00;
                code = s1 * 0x400 + s2 + 0x10000
                step = 2
            }
        }
        if(code < 0x80) {
            bytes.set(offset, code)
            offset += 1
        } else if(code == 0x20AC) {
            bytes.set(offset, 0x80)
            offset += 1
        } else {
            // The lookup uses the full code point, so supplementary characters need the pair that
            // was combined above.
            val mapped = encodeMapCache!!.get(code);
            if(mapped != null) {
                bytes.set(offset, (mapped shr 8) and 0xFF)
                bytes.set(offset + 1, mapped and 0xFF)
                offset += 2
            } else {
                // A character with no mapping becomes the single byte 0x3F ('?').
                bytes.set(offset, 0x3F)
                offset += 1
            }
        }
        i += step
    }
    val trimmed = Uint8Array(offset)
    i = 0
    while(i < offset) {
        trimmed.set(i, bytes[i] ?: 0)
        i++
    }
    return trimmed.buffer!!
}

fun encodeByEncoding(text: String, encoding: String): ArrayBuffer {
    // The comparison is case-sensitive, so "GBK" encodes as UTF-8.
    if(encoding == "gbk") {
        return encodeGBK(text)
    }
    return encodeUtf8(text)
}

fun decodeByEncoding(buffer: ArrayBuffer, encoding: String): String {
    if(encoding == "gbk") {
        return decodeGBK(buffer)
    }
    return decodeUtf8(buffer)
}

/**
 * The lowercase hex digits in order, so index n holds the digit for value n.
 */
val HEX_CHARS = "0123456789abcdef";

/*
 * Holds the Bluetooth LE module's shared top-level state and helpers: conversions between
 * ArrayBuffer, hex strings, number arrays and ByteArray; UUID normalization; adapter lookup; and
 * success/fail/complete dispatch. Every byte conversion goes through a Uint8Array view. UUIDs pass
 * through expandUuid before they are compared or used as keys, so short and full forms match. The
 * maps and flags for scanning, devices, advertising and the GATT server are mutable package
 * globals that every caller shares. main picks the thread that work runs on, and ensureReceiver
 * registers the adapter-state broadcast receiver at most once.
 */

/**
 * The same object is handed to every success callback, so a listener that mutates it affects later
 * results.
 */
val OK: UTSJSONObject = UTSJSONObject("errMsg" to "ok")

// 已发现设备 / 设备连接上下文
/**
 * Keyed by string, so storing a second entry under the same key replaces the first, leaving one
 * DeviceCtx per key.
 */
val devices = Map<String, DeviceCtx>()

// 扫描过滤 / 缓存策略
var scanning = false

var allowDuplicates = false

/** 扫描时的设备名前缀过滤。 */
/**
 * Replaced on every scan start, and reset to "" when no namePrefix is passed.
 */
var namePrefixFilter: String = ""

/**
 * Cleared whenever a scan successfully starts and when the adapter closes, so getBluetoothDevices
 * only reports devices from the current session.
 */
val foundDevices = Map<String, BluetoothDeviceInfo>()

/**
 * Cleared at scan start only when duplicates are disallowed, so each device is reported once per
 * scan.
 */
var discoveredOnce = Map<String, Boolean>()

/**
 * A single callback instance is created lazily and reused for every scan, so stopping a scan can
 * pass the same object that started it. Like advertiseCallback, a null value here means no scan
 * callback object is held.
 */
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

// Client Characteristic Configuration 描述符
/** Client Characteristic Configuration Descriptor。 */
val CCCD = "00002902-0000-1000-8000-00805f9b34fb"

// Characteristic property flags
// 特征属性位
/**
 * These values match the Android BluetoothGattCharacteristic PROPERTY_* bits.
 * writeBLECharacteristicValue tests PROP_WRITE to choose a write with response when the caller
 * gives no type.
 * Property constants are bit flags that combine with or; for example, PROP_READ or PROP_NOTIFY
 * describes a characteristic that can be read and also subscribed to.
 * These aliases of the Android flag constants let charInfoOf test masks with and, and let propMask
 * and permMask combine flags with or.
 */
val PROP_READ = BluetoothGattCharacteristic.PROPERTY_READ
val PROP_WRITE_NO_RSP = BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
val PROP_WRITE = BluetoothGattCharacteristic.PROPERTY_WRITE
val PROP_NOTIFY = BluetoothGattCharacteristic.PROPERTY_NOTIFY
val PROP_INDICATE = BluetoothGattCharacteristic.PROPERTY_INDICATE

// Characteristic permission flags
// 特征 / 描述符权限位
/**
 * These values match the Android BluetoothGattCharacteristic PERMISSION_* bits. PERM_READ or
 * PERM_WRITE (1 | 16 = 17) is the permission given to every CCCD the server creates.
 * Permissions are bit flags too. The encrypted, MITM and signed variants are bits distinct from
 * PERM_READ and PERM_WRITE, so each requirement is added with or.
 */
val PERM_READ = BluetoothGattCharacteristic.PERMISSION_READ
val PERM_WRITE = BluetoothGattCharacteristic.PERMISSION_WRITE
val PERM_READ_ENC = BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED
val PERM_READ_ENC_MITM = BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED_MITM
val PERM_WRITE_ENC = BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED
val PERM_WRITE_ENC_MITM = BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED_MITM
val PERM_WRITE_SIGNED = BluetoothGattCharacteristic.PERMISSION_WRITE_SIGNED
val PERM_WRITE_SIGNED_MITM = BluetoothGattCharacteristic.PERMISSION_WRITE_SIGNED_MITM

/**
 * One hub carries all events, keyed by name: adapterState, deviceFound, connState, valueChange,
 * advState, serverRead, serverWrite and serverConn.
 */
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
fun callFail(fail: ((BleFail) -> Unit)?, complete: ((Any) -> Unit)?, code: Number, msg: String? = null) {
	val e = BleFailImpl(code, msg)
	fail?.invoke(e)
	complete?.invoke(e)
}

/**
 * success runs before complete, and both receive the same res.
 */
fun callSuccess(success: ((Any) -> Unit)?, complete: ((Any) -> Unit)?, res: Any) {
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

/**
 * Last value per server characteristic, seeded from the definitions in startGattServer and
 * overwritten by sendGattServerResponse.
 */
var serverValues = Map<String, ArrayBuffer>()

var serverCallback: BleGattServerCallback? = null

/**
 * Null whenever no server handle is held, so every call through it needs a null check.
 */
var gattServer: BluetoothGattServer? = null

// 广播 / 服务端
/**
 * Starts false; this and the other Boolean flags need no initialisation step before being read.
 */
var advertising = false

/**
 * Starts as null, so any reader must handle the case where no advertise callback is held.
 */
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

// 蓝牙状态广播接收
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

/*
 * Helpers behind the Bluetooth LE function values, sharing module-level state: a
 * per-device context map, the current scan's found-device cache, its dedup table and its name
 * filter. Adapter checks and scan results flow through handleScanResult into foundDevices, and
 * events such as deviceFound, adapterState, connState and valueChange are sent through the shared
 * hub. Writes for each device go through its queue, which pumpQueue sends one item at a time while
 * the queue's running flag is set. Closing a device or the adapter fails every pending operation
 * and queued write. Discovery needs an enabled adapter, and each new scan stops the previous one
 * and resets the caches first.
 */

/**
 * 确保蓝牙已开启；未开启时弹出开启请求，并每 500ms 轮询一次，最多 60 次
 * @param options - 初始化蓝牙模块参数
 */
fun ensureAdapterEnabled(options: OpenBluetoothAdapterOptions?) {
	// A null adapter means the device has no Bluetooth hardware, so the call fails at once with
	// 9020001 and does not poll.
	val adapter = getAdapter();
	if (adapter == null) {
		callFail(options?.fail, options?.complete, 9020001, "device has no bluetooth");
		return;
	}
	if (adapter.isEnabled) {
		callSuccess(options?.success, options?.complete, _uO("available" to true));
		return;
	}
	// The enable request does not report back here, so the adapter state is polled afterwards
	// instead.
	requestEnableDialog();
	var tries: Number = 0;
	// Declared as a nullable var before it is assigned so that the lambda can refer to itself when
	// it schedules the next check.
	var poll: Function0<Unit>? = null;
	poll = fun() {
		tries++;
		val current = getAdapter();
		if (current != null && current.isEnabled) {
			callSuccess(options?.success, options?.complete, _uO("available" to true));
		} else if (tries < 60) {
			setTimeout(fun() {
				poll?.invoke();
			}, 500);
		} else {
			callFail(options?.fail, options?.complete, 9020001, "bluetooth still powered off, enable it and retry");
		}
	}
	// The first check is also delayed by 500 ms rather than run immediately.
	setTimeout(fun() {
		poll?.invoke();
	}, 500);
}

/**
 * 获取应用的 targetSdkVersion，取不到时返回 0
 */
fun targetSdk(): Number {
	// Returning 0 when the context or application info is missing makes every ">= S" comparison
	// false.
	val appContext = UTSAndroid.getAppContext();
	if (appContext == null) {
		return 0;
	}
	val applicationInfo = appContext.applicationInfo;
	if (applicationInfo == null) {
		return 0;
	}
	return UTSNumber.from(applicationInfo.targetSdkVersion);
}

/**
 * 系统与 targetSdk 均为 31 及以上时使用新的蓝牙权限流程
 */
fun useNewPermissionFlow(): Boolean {
	// Both conditions must hold: a system on SDK 33 with an app targeting 30 gives false.
	return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && targetSdk() >= Build.VERSION_CODES.S;
}

/**
 * 安全读取设备名称，无权限等异常时返回 null
 */
fun safeName(device: BluetoothDevice): String? {
	try {
		return device.name;
	} catch (e: Exception) {
		return null;
	}
}

/**
 * 处理一条扫描结果：按名称前缀过滤、更新缓存，并按去重规则发出 deviceFound 事件
 */
fun handleScanResult(result: ScanResult) {
	// ScanResult is assumed to carry a device.
	val device = result.device!!;
	val deviceId = safeAddress(device);
	// An unreadable address yields an empty id, and such results are dropped because the id keys
	// every cache.
	if (deviceId.length == 0) {
		return;
	}
	val scanRecord = result.scanRecord;
	var localName: String? = null;
	var advertisServiceUUIDs: UTSArray<String>? = null;
	var advertisData: ArrayBuffer? = null;
	if (scanRecord != null) {
		// The advertised local name is kept separately from the system device name.
		localName = scanRecord.deviceName;
		val serviceUuids = scanRecord.serviceUuids;
		if (serviceUuids != null) {
			advertisServiceUUIDs = UTSArray<String>();
			var i: Number = 0;
			while (i < serviceUuids.size) {
				advertisServiceUUIDs.push(uuidToStr(serviceUuids[i.toInt()].uuid));
				i++;
			}
		}
		// The raw scan record bytes are wrapped as the advertisement data buffer.
		advertisData = fromByteArray(scanRecord.bytes);
	}
	// The system name is preferred, and the advertised local name is used only when the system
	// name cannot be read.
	var name = safeName(device);
	if (name == null) {
		name = localName;
	}
	// A result passes when there is no filter or when either name starts with the prefix; with
	// prefix "AB", a null name and local name "AB-12" give indexOf 0, so it passes.
	if (namePrefixFilter.length <= 0
		|| numberEquals((if (name == null) "" else name).indexOf(namePrefixFilter), 0)
		|| numberEquals((if (localName == null) "" else localName).indexOf(namePrefixFilter), 0)) {
		// The same advertisement buffer is passed to the last two fields.
		val info = BluetoothDeviceInfo(
			deviceId,
			if (name == null) "" else name,
			if (localName == null) "" else localName,
			UTSNumber.from(result.rssi),
			true,
			advertisServiceUUIDs,
			advertisData,
			advertisData
		);
		// The previous entry is read before it is overwritten so that a newly filled-in name can
		// be detected.
		val previous = foundDevices.get(deviceId);
		foundDevices.set(deviceId, info);
		// 之前缓存的名称为空、本次已补全名称时需要补发一次
		val nameFilled = previous != null && previous.name.length == 0 && info.name.length > 0;
		// A first sighting with an empty name emits; a second sighting still unnamed is skipped; a
		// third sighting named "X" emits again because the cached name was empty.
		if (allowDuplicates || !discoveredOnce.has(deviceId) || nameFilled) {
			discoveredOnce.set(deviceId, true);
			hub.emit("deviceFound", BluetoothDevicesResult(_uA(info)));
		}
	}
}

/**
 * 安全读取设备地址，异常时返回空字符串
 */
fun safeAddress(device: BluetoothDevice): String {
	try {
		return device.address;
	} catch (e: Exception) {
		return "";
	}
}

/**
 * 停止当前扫描并发出适配器状态事件
 */
fun stopDiscoveryInternal() {
	// With no scan running there is nothing to stop, and no adapterState event is sent.
	if (!scanning) {
		return;
	}
	val adapter = adapterOk();
	if (adapter != null && scanCallback != null) {
		val scanner = adapter.bluetoothLeScanner;
		if (scanner != null) {
			scanner.stopScan(scanCallback!!);
		}
	}
	// The flag is cleared and the event sent even when the adapter or scanner is unavailable.
	scanning = false;
	hub.emit("adapterState", AdapterState(true, false));
}

/**
 * 在已发现的服务中按 UUID 查找特征
 */
fun findCharacteristic(gatt: BluetoothGatt, serviceId: String, charId: String): BluetoothGattCharacteristic? {
	// Both ids go through expandUuid before being compared with uuidToStr of each service and
	// characteristic UUID.
	val sid = expandUuid(serviceId);
	val cid = expandUuid(charId);
	val services = gatt.services;
	var i: Number = 0;
	while (i < services.size) {
		val service = services[i.toInt()];
		if (uuidToStr(service.uuid) == sid) {
			val characteristics = service.characteristics;
			var j: Number = 0;
			while (j < characteristics.size) {
				val characteristic = characteristics[j.toInt()];
				if (uuidToStr(characteristic.uuid) == cid) {
					return characteristic;
				}
				j++;
			}
			// The search stops at the first service whose UUID matches, even if that service lacks
			// the characteristic.
			return null;
		}
		i++;
	}
	return null;
}

/**
 * 在已发现的服务中按 UUID 查找服务
 */
fun findService(gatt: BluetoothGatt, serviceId: String): BluetoothGattService? {
	val sid = expandUuid(serviceId);
	val services = gatt.services;
	var i: Number = 0;
	while (i < services.size) {
		if (uuidToStr(services[i.toInt()].uuid) == sid) {
			return services[i.toInt()];
		}
		i++;
	}
	return null;
}

/**
 * 以同一错误结束设备上所有进行中的操作和待写队列
 */
fun failAllOps(ctx: DeviceCtx, err: BleFailImpl) {
	// Reads, discovery and MTU operations are completed with the same error, and each collection
	// is then reset.
	ctx.readOps.forEach { op ->
		completeOp(op, false, null, err);
	}
	ctx.readOps.clear();
	var i: Number = 0;
	while (i < ctx.discoverOps.length) {
		completeOp(ctx.discoverOps[i], false, null, err);
		i++;
	}
	ctx.discoverOps = UTSArray<PendingOp>();
	completeOp(ctx.mtuOp, false, null, err);
	ctx.mtuOp = null;
	// clearAll returns the queued writes, and each fails through completeOp. The write in flight,
	// which clearAll forgets, fails the same way.
	completeOp(ctx.queue.lastStarted?.let { makeSimpleOp(it) }, false, null, err);
	val pending = ctx.queue.clearAll();
	var k: Number = 0;
	while (k < pending.length) {
		completeOp(makeSimpleOp(pending[k]), false, null, err);
		k++;
	}
}

/**
 * 断开并释放设备连接；silent 为 true 时不发出连接状态事件
 */
fun closeDeviceInternal(ctx: DeviceCtx, silent: Boolean) {
	// A timer id of 0 means no connect timeout is pending.
	if (!numberEquals(ctx.connectTimerId, 0)) {
		clearTimeout(ctx.connectTimerId);
		ctx.connectTimerId = 0;
	}
	// The previous state is captured before it is cleared so that a connState event goes out only
	// for a real disconnect.
	val wasConnected = ctx.connected;
	ctx.connected = false;
	val gatt = ctx.gatt;
	if (gatt != null) {
		// 断开与关闭时的异常直接忽略
		try {
			gatt.disconnect();
		} catch (e: Exception) {
		}
		try {
			gatt.close();
		} catch (e: Exception) {
		}
	}
	ctx.gatt = null;
	ctx.callback = null;
	// Every pending operation fails with 9020008 once the GATT instance is gone.
	failAllOps(ctx, BleFailImpl(9020008));
	if (wasConnected && !silent) {
		hub.emit("connState", BLEConnectionStateRes(ctx.deviceId, false));
	}
}

/**
 * 用待写条目的回调构造一个待处理操作
 */
fun makeSimpleOp(item: QueuedWrite): PendingOp {
	// Only the callbacks are copied; the operation carries no device or UUID data.
	val op = PendingOp();
	op.success = item.success;
	op.fail = item.fail;
	op.complete = item.complete;
	return op;
}

/**
 * 发出特征值变化事件
 */
fun emitValueChange(deviceId: String, serviceId: String, characteristicId: String, value: ArrayBuffer) {
	hub.emit("valueChange", BLECharacteristicValueChangeRes(deviceId, serviceId, characteristicId, value));
}

/**
 * 返回已连接且持有 GATT 实例的设备上下文，否则返回 null
 */
fun ensureConnectedCtx(deviceId: String): DeviceCtx? {
	// Returns null for an unknown id, a disconnected device, or a device without a GATT instance.
	val ctx = devices.get(deviceId);
	if (ctx != null && ctx.connected && ctx.gatt != null) {
		return ctx;
	}
	return null;
}

/**
 * 从待写队列取出下一条并发起写入；未连接时以错误清空队列
 */
fun pumpQueue(ctx: DeviceCtx) {
	// Only one write is in flight at a time; running is set below before the write and cleared on
	// this function's early-exit paths.
	if (ctx.queue.running) {
		return;
	}
	// A disconnected device drains the whole queue, failing each item with 9020008.
	if (!ctx.connected) {
		val pending = ctx.queue.clearAll();
		var i: Number = 0;
		while (i < pending.length) {
			completeOp(makeSimpleOp(pending[i]), false, null, BleFailImpl(9020008));
			i++;
		}
		return;
	}
	val item = ctx.queue.shift();
	if (item == null) {
		return;
	}
	val gatt = ctx.gatt;
	if (gatt == null) {
		return;
	}
	val characteristic = findCharacteristic(gatt, item.serviceId, item.characteristicId);
	// A missing characteristic fails only this item with 9020010, and the next item is tried by
	// recursion.
	if (characteristic == null) {
		completeOp(makeSimpleOp(item), false, null, BleFailImpl(9020010));
		ctx.queue.running = false;
		pumpQueue(ctx);
		return;
	}
	ctx.queue.running = true;
	// The started item is recorded so that its callbacks can be reached when the write completes.
	ctx.queue.lastStarted = item;
	try {
		// Items of kind "desc" enable or disable notifications by writing the CCCD instead of the
		// characteristic value.
		if (item.kind == "desc") {
			val descriptor = characteristic.getDescriptor(UUID.fromString(CCCD));
			if (descriptor == null) {
				// 没有 CCCD 描述符时直接视为成功
				ctx.queue.running = false;
				ctx.queue.lastStarted = null;
				completeOp(makeSimpleOp(item), true, _uO(), null);
				pumpQueue(ctx);
				return;
			}
			val enable = item.enableNotify;
			// Indicate is chosen over notify whenever the characteristic supports it.
			val canIndicate = (characteristic.properties and PROP_INDICATE) != 0;
			// 关闭为 00 00，支持 indicate 时写 02 00，否则写 01 00
			descriptor.value = if (!enable) BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE else if (canIndicate) BluetoothGattDescriptor.ENABLE_INDICATION_VALUE else BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
			gatt.writeDescriptor(descriptor);
			// running stays true after this return, so later items wait for this descriptor write
			// to finish.
			return;
		}
		// Writes without a response use WRITE_TYPE_NO_RESPONSE; all others use the default,
		// acknowledged write type.
		if (!item.isResponse) {
			characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
		} else {
			characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
		}
		characteristic.value = toByteArray(item.value);
		gatt.writeCharacteristic(characteristic);
	} catch (e: Exception) {
		// A throwing write fails this item with 9020012 and the exception message, resets the
		// in-flight state and moves on to the next item.
		ctx.queue.running = false;
		ctx.queue.lastStarted = null;
		completeOp(makeSimpleOp(item), false, null, BleFailImpl(9020012, e.message));
		pumpQueue(ctx);
	}
}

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

/*
 * Each function takes an options object or a UTSCallback from script code, rebuilds the typed
 * options value the matching Bluetooth function expects, and calls it once. Results and errors
 * come back only through callbacks. Each wrapper lambda forwards to success, fail or complete with
 * a safe call, so a handler the script left out is skipped instead of raising an error. Each
 * on/off pair shares state through callback.fnJS: whichever call sees a UTSCallback first stores a
 * typed function there, and every later call reuses that same object.
 */

// JS-facing wrappers that convert JSON option objects and UTSCallback values into the Bluetooth
// option types and invoke the stored handlers.
fun splitBufferByJs(value: ArrayBuffer, size: Number): UTSArray<ArrayBuffer> {
    // Value and size go straight to splitBuffer with no checks here.
    return splitBuffer(value, size)
}

/**
 * 展开 UUID
 * 
 * @param uuid UUID 字符串
 * @return 展开后的 UUID
 */
fun expandUuidByJs(uuid: String): String {
    // Returns the expandUuid result unchanged.
    return expandUuid(uuid)
}

/**
 * 判断 UUID 是否相等
 * 
 * @param a UUID 字符串
 * @param b UUID 字符串
 * @return 是否相等
 */
fun uuidEqualsByJs(a: String, b: String): Boolean {
    // Returns the uuidEquals result unchanged.
    return uuidEquals(a, b)
}

/**
 * 初始化蓝牙适配器
 * 
 * @param options 初始化选项
 */
fun openBluetoothAdapterByJs(options: OpenBluetoothAdapterOptionsJSONObject?): Unit {
    // The requestPermissions flag is copied as is, and the three handlers are wrapped so that a
    // null success, fail or complete is a no-op.
    return openBluetoothAdapter(if (options != null) {
        OpenBluetoothAdapterOptions(options.requestPermissions, { res -> options.success?.invoke(res) }, { err -> options.fail?.invoke(err) }, { res -> options.complete?.invoke(res) })
    } else {
        // With no options, null is passed on and no script handler is attached.
        null
    })
}

/**
 * 关闭蓝牙适配器
 * 
 * @param options 可选的回调选项
 */
fun closeBluetoothAdapterByJs(options: BleCommonOptionsJSONObject?): Unit {
    // Same conversion as opening, but without a permissions flag.
    return closeBluetoothAdapter(if (options != null) {
        BleCommonOptions({ res -> options.success?.invoke(res) }, { err -> options.fail?.invoke(err) }, { res -> options.complete?.invoke(res) })
    } else {
        null
    })
}

/**
 * 获取蓝牙适配器状态
 * 
 * @param options 状态获取选项
 */
fun getBluetoothAdapterStateByJs(options: GetBluetoothAdapterStateOptionsJSONObject): Unit {
    // The options parameter is not nullable, so callers must pass an object even if they only want
    // the state.
    return getBluetoothAdapterState(GetBluetoothAdapterStateOptions({ state -> options.success?.invoke(state) }, { err -> options.fail?.invoke(err) }, { res -> options.complete?.invoke(res) }))
}

/**
 * 监听蓝牙适配器状态变化
 * 
 * @param callback 状态变化回调
 */
fun onBluetoothAdapterStateChangeByJs(callback: UTSCallback): Unit {
    // 复用 callback 上缓存的函数，使取消监听时能匹配到同一个函数
    return onBluetoothAdapterStateChange((if (callback.fnJS != null) {
        // A cached function is reused, so the listener given here is the same instance as in any
        // earlier on or off call for this callback.
        callback.fnJS
    } else {
        // The function is stored before the cast. The cast relies on fnJS holding a function that
        // takes an AdapterState.
        callback.fnJS = fun(state: AdapterState) { callback.invoke(state) }
        callback.fnJS
    }) as (res: AdapterState) -> Unit)
}

/**
 * 取消蓝牙适配器状态变化监听
 * 
 * @param callback 可选的用于匹配需要移除的回调
 */
fun offBluetoothAdapterStateChangeByJs(callback: UTSCallback?): Unit {
    // A null callback is passed on as null and no function is cached.
    return offBluetoothAdapterStateChange(if (callback == null) {
        null
    } else {
        (if (callback.fnJS != null) {
            callback.fnJS
        } else {
            // If off is called with a callback that on never saw, a new function is made here and
            // cached, and a later on call reuses it.
            callback.fnJS = fun(state: AdapterState) { callback.invoke(state) }
            callback.fnJS
        }) as (res: AdapterState) -> Unit
    })
}

/**
 * 开始搜索蓝牙设备
 * 
 * @param options 搜索参数
 */
fun startBluetoothDevicesDiscoveryByJs(options: StartDiscoveryOptionsJSONObject): Unit {
    // Fields are passed by position. This order must follow the StartDiscoveryOptions constructor:
    // services, namePrefix, allowDuplicatesKey, interval, powerLevel, then success, fail and
    // complete.
    return startBluetoothDevicesDiscovery(StartDiscoveryOptions(options.services, options.namePrefix, options.allowDuplicatesKey, options.interval, options.powerLevel, { res -> options.success?.invoke(res) }, { err -> options.fail?.invoke(err) }, { res -> options.complete?.invoke(res) }))
}

/**
 * 停止搜索蓝牙设备
 * 
 * @param options 可选的回调选项
 */
fun stopBluetoothDevicesDiscoveryByJs(options: BleCommonOptionsJSONObject?): Unit {
    // A null options value is passed through as null, the same as for closeBluetoothAdapterByJs.
    return stopBluetoothDevicesDiscovery(if (options != null) {
        BleCommonOptions({ res -> options.success?.invoke(res) }, { err -> options.fail?.invoke(err) }, { res -> options.complete?.invoke(res) })
    } else {
        null
    })
}

/**
 * 获取所有已发现的蓝牙设备
 * 
 * @param options 获取设备选项
 */
fun getBluetoothDevicesByJs(options: GetAllDevicesOptionsJSONObject): Unit {
    // The result object goes to success exactly as getBluetoothDevices produced it.
    return getBluetoothDevices(GetAllDevicesOptions({ result -> options.success?.invoke(result) }, { err -> options.fail?.invoke(err) }, { res -> options.complete?.invoke(res) }))
}

/**
 * 获取已连接的蓝牙设备
 * 
 * @param options 获取已连接设备选项
 */
fun getConnectedBluetoothDevicesByJs(options: GetConnectedDevicesOptionsJSONObject): Unit {
    // The services filter is copied unchanged before the handlers.
    return getConnectedBluetoothDevices(GetConnectedDevicesOptions(options.services, { result -> options.success?.invoke(result) }, { err -> options.fail?.invoke(err) }, { res -> options.complete?.invoke(res) }))
}

/**
 * 监听发现蓝牙设备事件
 * 
 * @param callback 回调函数
 */
fun onBluetoothDeviceFoundByJs(callback: UTSCallback): Unit {
    // Same caching pattern as the adapter-state listener, typed for BluetoothDevicesResult.
    return onBluetoothDeviceFound((if (callback.fnJS != null) {
        callback.fnJS
    } else {
        callback.fnJS = fun(result: BluetoothDevicesResult) { callback.invoke(result) }
        callback.fnJS
    }) as (res: BluetoothDevicesResult) -> Unit)
}

/**
 * 移除蓝牙设备发现监听
 * 
 * @param callback 可选的用于匹配需要移除的回调
 */
fun offBluetoothDeviceFoundByJs(callback: UTSCallback?): Unit {
    return offBluetoothDeviceFound(if (callback == null) {
        null
    } else {
        (if (callback.fnJS != null) {
            callback.fnJS
        } else {
            // The new function is cached even when removing, so on and off for one UTSCallback
            // always use one instance.
            callback.fnJS = fun(result: BluetoothDevicesResult) { callback.invoke(result) }
            callback.fnJS
        }) as (res: BluetoothDevicesResult) -> Unit
    })
}

/**
 * 创建蓝牙连接
 * 
 * @param options 连接选项
 */
fun createBLEConnectionByJs(options: CreateBLEConnectionOptionsJSONObject): Unit {
    // Only deviceId and timeout are copied. Any timeout default is left to createBLEConnection.
    return createBLEConnection(CreateBLEConnectionOptions(options.deviceId, options.timeout, { res -> options.success?.invoke(res) }, { err -> options.fail?.invoke(err) }, { res -> options.complete?.invoke(res) }))
}

/**
 * 断开蓝牙连接
 * 
 * @param options 断开连接选项
 */
fun closeBLEConnectionByJs(options: DeviceIdOptionsJSONObject): Unit {
    // Only deviceId identifies the connection to close.
    return closeBLEConnection(DeviceIdOptions(options.deviceId, { res -> options.success?.invoke(res) }, { err -> options.fail?.invoke(err) }, { res -> options.complete?.invoke(res) }))
}

/**
 * 监听蓝牙连接状态变化
 * 
 * @param callback 回调函数
 */
fun onBLEConnectionStateChangeByJs(callback: UTSCallback): Unit {
    return onBLEConnectionStateChange((if (callback.fnJS != null) {
        callback.fnJS
    } else {
        // Same caching pattern as above, typed for BLEConnectionStateRes.
        callback.fnJS = fun(res: BLEConnectionStateRes) { callback.invoke(res) }
        callback.fnJS
    }) as (res: BLEConnectionStateRes) -> Unit)
}

/**
 * 移除蓝牙连接状态变化监听
 * 
 * @param callback 可选的回调，用于匹配需要移除的回调
 */
fun offBLEConnectionStateChangeByJs(callback: UTSCallback?): Unit {
    return offBLEConnectionStateChange(if (callback == null) {
        null
    } else {
        (if (callback.fnJS != null) {
            callback.fnJS
        } else {
            callback.fnJS = fun(res: BLEConnectionStateRes) { callback.invoke(res) }
            callback.fnJS
        }) as (res: BLEConnectionStateRes) -> Unit
    })
}

/**
 * 获取蓝牙设备服务列表
 * 
 * @param options 获取服务选项
 */
fun getBLEDeviceServicesByJs(options: GetBLEDeviceServicesOptionsJSONObject): Unit {
    // The withCharacteristics flag is forwarded as given.
    return getBLEDeviceServices(GetBLEDeviceServicesOptions(options.deviceId, options.withCharacteristics, { result -> options.success?.invoke(result) }, { err -> options.fail?.invoke(err) }, { res -> options.complete?.invoke(res) }))
}

/**
 * 获取蓝牙设备特征值列表
 * 
 * @param options 获取特征值选项
 */
fun getBLEDeviceCharacteristicsByJs(options: GetBLEDeviceCharacteristicsOptionsJSONObject): Unit {
    // Needs both deviceId and serviceId, copied in that order.
    return getBLEDeviceCharacteristics(GetBLEDeviceCharacteristicsOptions(options.deviceId, options.serviceId, { result -> options.success?.invoke(result) }, { err -> options.fail?.invoke(err) }, { res -> options.complete?.invoke(res) }))
}

/**
 * 向蓝牙低功耗设备特征值中写入二进制数据
 * 
 * @param options 写入值选项
 */
fun writeBLECharacteristicValueByJs(options: WriteValueOptionsJSONObject): Unit {
    // Both value and valueHex are forwarded unchanged. No choice between them is made here.
    return writeBLECharacteristicValue(WriteValueOptions(options.deviceId, options.serviceId, options.characteristicId, options.value, options.valueHex, options.type, { res -> options.success?.invoke(res) }, { err -> options.fail?.invoke(err) }, { res -> options.complete?.invoke(res) }))
}

/**
 * 向蓝牙低功耗设备特征值中写入字符串
 * 
 * @param options 写入字符串选项
 */
fun writeBLECharacteristicStringByJs(options: WriteStringOptionsJSONObject): Unit {
    // Twelve positional arguments: encoding, autoSplit, chunkSize, splitInterval and type must
    // stay in constructor order, because swapping two arguments of the same type would still
    // compile.
    return writeBLECharacteristicString(WriteStringOptions(options.deviceId, options.serviceId, options.characteristicId, options.value, options.encoding, options.autoSplit, options.chunkSize, options.splitInterval, options.type, { res -> options.success?.invoke(res) }, { err -> options.fail?.invoke(err) }, { res -> options.complete?.invoke(res) }))
}

/**
 * 读取蓝牙低功耗设备特征值的二进制数据
 * 
 * @param options 读取值选项
 */
fun readBLECharacteristicValueByJs(options: ReadValueOptionsJSONObject): Unit {
    // Same three identifiers as the write calls. The read data arrives only through success.
    return readBLECharacteristicValue(ReadValueOptions(options.deviceId, options.serviceId, options.characteristicId, { res -> options.success?.invoke(res) }, { err -> options.fail?.invoke(err) }, { res -> options.complete?.invoke(res) }))
}

/*
 * Bridges calls from the JavaScript side to Kotlin BLE function values. Each ByJs function turns
 * its JSON-object options into the matching typed options class. It wraps the optional success,
 * fail and complete callbacks in non-null lambdas that forward only when the caller supplied one.
 * Listener functions wrap a UTSCallback in a Kotlin function and keep it in callback.fnJS, so a
 * later off call with the same UTSCallback passes the identical function object. Every target is
 * the initialised function value of the same name above.
 */

/**
 * Target for notifyBLECharacteristicValueByJs; it receives fully built NotifyValueOptions, never
 * the raw JSON object.
 */
fun notifyBLECharacteristicValueByJs(options: NotifyValueOptionsJSONObject) {
    // Arguments are positional: deviceId, serviceId, characteristicId, state, then success, fail
    // and complete. Each lambda uses ?.invoke, so a callback the caller left out becomes a no-op
    // instead of a null handed downstream.
    return notifyBLECharacteristicValue(NotifyValueOptions(options.deviceId, options.serviceId, options.characteristicId, options.state, { res ->
        options.success?.invoke(res)
    }, { res ->
        options.fail?.invoke(res)
    }, { res ->
        options.complete?.invoke(res)
    }));
}

/**
 * The registration target is given a Kotlin function, never the UTSCallback itself.
 */
// The wrapper is cached on the callback so that the matching off call can pass the same function.
fun onBLECharacteristicValueChangeByJs(callback: UTSCallback) {
    // A wrapper already stored in fnJS by an earlier on or off call is reused. Otherwise a new
    // anonymous function is created, stored, and read back, so every later lookup returns the same
    // object.
    return onBLECharacteristicValueChange((if (callback.fnJS != null) {
        callback.fnJS
    } else {
        callback.fnJS = fun(res: BLECharacteristicValueChangeRes) {
            callback.invoke(res)
        }
        callback.fnJS
    }) as (res: BLECharacteristicValueChangeRes) -> Unit);
}

/**
 * Unlike the on side, this target accepts null, and a null callback is forwarded as null.
 */
fun offBLECharacteristicValueChangeByJs(callback: UTSCallback?) {
    // A null callback becomes null. A non-null one resolves to the cached wrapper, so its identity
    // matches what was registered. Example: on(cb) stores w in cb.fnJS, and off(cb) then reads
    // cb.fnJS and passes the same w.
    return offBLECharacteristicValueChange(if (callback == null) {
        null
    } else {
        (if (callback.fnJS != null) {
            callback.fnJS
        } else {
            // Removal also creates and caches a wrapper when none existed, so a later on call with
            // the same callback reuses that object.
            callback.fnJS = fun(res: BLECharacteristicValueChangeRes) {
                callback.invoke(res)
            }
            callback.fnJS
        }) as (res: BLECharacteristicValueChangeRes) -> Unit
    });
}

/**
 * The encoding argument travels beside the listener and may be null.
 */
fun onBLECharacteristicStringByJs(callback: UTSCallback, encoding: String?) {
    // Uses the same fnJS caching as the value-change listener. The wrapper goes first and encoding
    // second, passed through unchanged, including null.
    return onBLECharacteristicString((if (callback.fnJS != null) {
        callback.fnJS
    } else {
        callback.fnJS = fun(res: BLECharacteristicStringChangeRes) {
            callback.invoke(res)
        }
        callback.fnJS
    }) as (res: BLECharacteristicStringChangeRes) -> Unit, encoding);
}

fun offBLECharacteristicStringByJs(callback: UTSCallback?) {
    // Null passes through as null; otherwise the cached string-listener wrapper is looked up or
    // created, so it matches the one given to onBLECharacteristicString.
    return offBLECharacteristicString(if (callback == null) {
        null
    } else {
        (if (callback.fnJS != null) {
            callback.fnJS
        } else {
            callback.fnJS = fun(res: BLECharacteristicStringChangeRes) {
                callback.invoke(res)
            }
            callback.fnJS
        }) as (res: BLECharacteristicStringChangeRes) -> Unit
    });
}

fun setBLEMTUByJs(options: SetBLEMTUOptionsJSONObject) {
    // mtu is forwarded as given, with no range check in this layer.
    return setBLEMTU(SetBLEMTUOptions(options.deviceId, options.mtu, { res ->
        options.success?.invoke(res)
    }, { res ->
        options.fail?.invoke(res)
    }, { res ->
        options.complete?.invoke(res)
    }));
}

fun startBLEAdvertisingByJs(options: AdvertiseOptionsJSONObject) {
    // The seven advertising fields are passed positionally ahead of the callbacks, so their order
    // must match the AdvertiseOptions constructor parameters exactly.
    return startBLEAdvertising(AdvertiseOptions(options.serviceUUIDs, options.manufacturerData, options.advertiseData, options.includeDeviceName, options.connectable, options.txPower, options.scanResponseData, { res ->
        options.success?.invoke(res)
    }, { res ->
        options.fail?.invoke(res)
    }, { res ->
        options.complete?.invoke(res)
    }));
}

fun stopBLEAdvertisingByJs(options: BleCommonOptionsJSONObject?) {
    // When no options come in, stopBLEAdvertising receives null rather than an options object with
    // empty callbacks.
    return stopBLEAdvertising(if (options != null) {
        BleCommonOptions({ res ->
            options.success?.invoke(res)
        }, { res ->
            options.fail?.invoke(res)
        }, { res ->
            options.complete?.invoke(res)
        })
    } else {
        null
    });
}

fun onBLEAdvertisingStateChangeByJs(callback: UTSCallback) {
    // The advertising-state listener follows the same create-once, cache-in-fnJS pattern, so the
    // off call can match it.
    return onBLEAdvertisingStateChange((if (callback.fnJS != null) {
        callback.fnJS
    } else {
        callback.fnJS = fun(res: BleAdvertisingStateRes) {
            callback.invoke(res)
        }
        callback.fnJS
    }) as (res: BleAdvertisingStateRes) -> Unit);
}

fun offBLEAdvertisingStateChangeByJs(callback: UTSCallback?) {
    // A null callback reaches offBLEAdvertisingStateChange as null; otherwise the cached or newly
    // cached wrapper is passed.
    return offBLEAdvertisingStateChange(if (callback == null) {
        null
    } else {
        (if (callback.fnJS != null) {
            callback.fnJS
        } else {
            callback.fnJS = fun(res: BleAdvertisingStateRes) {
                callback.invoke(res)
            }
            callback.fnJS
        }) as (res: BleAdvertisingStateRes) -> Unit
    });
}

fun startGattServerByJs(options: StartGattServerOptionsJSONObject) {
    // The services value is forwarded untouched; this layer does not validate or convert it.
    return startGattServer(StartGattServerOptions(options.services, { res ->
        options.success?.invoke(res)
    }, { res ->
        options.fail?.invoke(res)
    }, { res ->
        options.complete?.invoke(res)
    }));
}

fun stopGattServerByJs(options: BleCommonOptionsJSONObject?) {
    // As with stopping advertising, absent options reach stopGattServer as null.
    return stopGattServer(if (options != null) {
        BleCommonOptions({ res ->
            options.success?.invoke(res)
        }, { res ->
            options.fail?.invoke(res)
        }, { res ->
            options.complete?.invoke(res)
        })
    } else {
        null
    });
}

fun onGattServerReadRequestByJs(callback: UTSCallback) {
    // The read and write request listeners cast fnJS to the same GattServerRequestRes function
    // type. One UTSCallback registered for both therefore shares a single wrapper object.
    return onGattServerReadRequest((if (callback.fnJS != null) {
        callback.fnJS
    } else {
        callback.fnJS = fun(res: GattServerRequestRes) {
            callback.invoke(res)
        }
        callback.fnJS
    }) as (res: GattServerRequestRes) -> Unit);
}

fun offGattServerReadRequestByJs(callback: UTSCallback?) {
    // Looks up or creates the same cached wrapper used at registration, so the read listener given
    // to onGattServerReadRequest is the one passed here.
    return offGattServerReadRequest(if (callback == null) {
        null
    } else {
        (if (callback.fnJS != null) {
            callback.fnJS
        } else {
            callback.fnJS = fun(res: GattServerRequestRes) {
                callback.invoke(res)
            }
            callback.fnJS
        }) as (res: GattServerRequestRes) -> Unit
    });
}

fun onGattServerWriteRequestByJs(callback: UTSCallback) {
    // Shares its cache slot with the read-request listener when the same UTSCallback is reused, as
    // described above.
    return onGattServerWriteRequest((if (callback.fnJS != null) {
        callback.fnJS
    } else {
        callback.fnJS = fun(res: GattServerRequestRes) {
            callback.invoke(res)
        }
        callback.fnJS
    }) as (res: GattServerRequestRes) -> Unit);
}

fun offGattServerWriteRequestByJs(callback: UTSCallback?) {
    // Removing a write listener passes the shared wrapper. If the same callback was also
    // registered for reads, the function object is the same one.
    return offGattServerWriteRequest(if (callback == null) {
        null
    } else {
        (if (callback.fnJS != null) {
            callback.fnJS
        } else {
            callback.fnJS = fun(res: GattServerRequestRes) {
                callback.invoke(res)
            }
            callback.fnJS
        }) as (res: GattServerRequestRes) -> Unit
    });
}

fun onGattServerConnectionStateChangeByJs(callback: UTSCallback) {
    // The connection-state listener uses the same fnJS caching, so registration and removal agree
    // on object identity.
    return onGattServerConnectionStateChange((if (callback.fnJS != null) {
        callback.fnJS
    } else {
        callback.fnJS = fun(res: GattServerConnectionRes) {
            callback.invoke(res)
        }
        callback.fnJS
    }) as (res: GattServerConnectionRes) -> Unit);
}

fun offGattServerConnectionStateChangeByJs(callback: UTSCallback?) {
    // Null passes through as null; otherwise the cached wrapper from registration is reused.
    return offGattServerConnectionStateChange(if (callback == null) {
        null
    } else {
        (if (callback.fnJS != null) {
            callback.fnJS
        } else {
            callback.fnJS = fun(res: GattServerConnectionRes) {
                callback.invoke(res)
            }
            callback.fnJS
        }) as (res: GattServerConnectionRes) -> Unit
    });
}

fun sendGattServerResponseByJs(options: GattServerResponseOptionsJSONObject) {
    // Both value and valueHex are forwarded, and this layer does not choose between them. The
    // remaining fields, through status, are passed positionally before the callbacks.
    return sendGattServerResponse(GattServerResponseOptions(options.deviceId, options.requestId, options.serviceId, options.characteristicId, options.status, options.value, options.valueHex, { res ->
        options.success?.invoke(res)
    }, { res ->
        options.fail?.invoke(res)
    }, { res ->
        options.complete?.invoke(res)
    }));
}

fun sendGattServerNotificationByJs(options: GattServerNotifyOptionsJSONObject) {
    // The indicate flag is forwarded as given, along with value and valueHex, to the notification
    // target.
    return sendGattServerNotification(GattServerNotifyOptions(options.deviceId, options.serviceId, options.characteristicId, options.value, options.valueHex, options.indicate, { res ->
        options.success?.invoke(res)
    }, { res ->
        options.fail?.invoke(res)
    }, { res ->
        options.complete?.invoke(res)
    }));
}
