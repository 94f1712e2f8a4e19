/*
 * Exposes Bluetooth LE operations as UTS function values that share module-level state: a
 * per-device context map, the current scan's found-device cache, its dedup table and its name
 * filter. Adapter checks and scan results flow through handleScanResult into foundDevices, and
 * events such as deviceFound, adapterState, connState and valueChange are sent through the shared
 * hub. Writes for each device go through its queue, which pumpQueue sends one item at a time while
 * the queue's running flag is set. Closing a device or the adapter fails every pending operation
 * and queued write. Discovery needs an enabled adapter, and each new scan stops the previous one
 * and resets the caches first.
 */
package uts.sdk.modules.xmUtsBle

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.os.Build
import io.dcloud.uts.ArrayBuffer
import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSNumber
import io.dcloud.uts._uA
import io.dcloud.uts._uO
import io.dcloud.uts.clearTimeout
import io.dcloud.uts.compareTo
import io.dcloud.uts.inc
import io.dcloud.uts.indexOf
import io.dcloud.uts.numberEquals
import io.dcloud.uts.setTimeout
import java.util.UUID
import kotlin.Unit
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function1

/** 客户端特征配置描述符 (CCCD) UUID */
private val CCCD: String = "00002902-0000-1000-8000-00805f9b34fb"
/** 特征的 indicate 属性位 */
private val PROP_INDICATE: Int = BluetoothGattCharacteristic.PROPERTY_INDICATE

/**
 * 蓝牙设备缓存表
 */
private val devices: Map<String, DeviceCtx> = Map<String, DeviceCtx>()
/**
 * 当前扫描发现的蓝牙设备缓存表
 */
private val foundDevices: Map<String, BluetoothDeviceInfo> = Map<String, BluetoothDeviceInfo>()

/**
 * 本次扫描中已发射过的设备记录辅助表
 * 用于判断去重跳过后是否需要补发一次名称已补全的事件
 */
private var discoveredOnce: Map<String, Boolean> = Map<String, Boolean>()

/**
 * 当前扫描生效的设备名前缀过滤条件
 * 空字符串表示不过滤
 */
private var namePrefixFilter: String = ""

/** 事件总线 */
private val hub = EventHub()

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
	// Returning 0 when the context or application info is missing makes every ">= 31" comparison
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
	return Build.VERSION.SDK_INT >= 31 && targetSdk() >= 31;
}

/**
 * 启动蓝牙适配器
 * @param options - 初始化蓝牙模块参数
 * @param options.success BLE 初始化成功回调
 * @param options.fail BLE 初始化失败回调
 * @param options.complete BLE 初始化完成回调
 */
val openBluetoothAdapter: Function1<OpenBluetoothAdapterOptions, Unit> = fun (options: OpenBluetoothAdapterOptions?) {
	ensureAdapterEnabled(options);
}

/**
 * 关闭蓝牙适配器
 * @param options - 关闭蓝牙模块参数
 * @param options.success BLE 关闭成功回调
 * @param options.fail BLE 关闭失败回调
 * @param options.complete BLE 关闭完成回调
 */
val closeBluetoothAdapter: Function1<BleCommonOptions, Unit> = fun (options: BleCommonOptions?) {
	// The scan is stopped first so that no deviceFound events arrive while connections are torn
	// down; each device is closed silently, so no connState events are sent, and the map is then
	// emptied.
	stopDiscoveryInternal();
	devices.forEach { ctx: DeviceCtx, _: String ->
		closeDeviceInternal(ctx, true);
	}
	devices.clear();
	hub.emit("adapterState", AdapterState(true, false));
	callSuccess(options?.success, options?.complete, _uO());
}

/**
 * 获取蓝牙适配器状态
 * @param options - 蓝牙适配器状态参数
 * @param options.success 获取蓝牙适配器状态成功回调
 * @param options.fail 获取蓝牙适配器状态失败回调
 * @param options.complete 获取蓝牙适配器状态完成回调
 */
val getBluetoothAdapterState: Function1<GetBluetoothAdapterStateOptions, Unit> = fun (options: GetBluetoothAdapterStateOptions?) {
	val adapter = getAdapter();
	val res = GetBluetoothAdapterStateRes(false, false);
	if (adapter == null) {
		res.available = false;
		res.discovering = false;
	} else {
		res.available = true;
		// Discovery state is read from the adapter itself, not from this module's scanning flag.
		res.discovering = adapter.isDiscovering;
	}

	callSuccess(options?.success, options?.complete, res);
}

/**
 * 监听蓝牙适配器状态变化
 * @param callback - 蓝牙适配器状态变化的回调函数
 */
val onBluetoothAdapterStateChange: Function1<Function1<AdapterState, Unit>, Unit> = fun (callback: Function1<AdapterState, Unit>) {
	// Appends without checking for duplicates, so a callback registered twice stays in the list
	// twice.
	adapterState.push(callback)
}

/**
 * 取消监听蓝牙适配器状态变化事件
 * @param callback - 可选。蓝牙适配器状态变化的回调函数，若不传入则取消所有监听
 */
val offBluetoothAdapterStateChange: Function1<Function1<AdapterState, Unit>, Unit> = fun (callback: Function1<AdapterState, Unit>?) {
	if (callback == null) {
		// Setting the length to 0 empties the list in place.
		adapterState.length = 0
		return
	}
	// indexOf finds the first match only, so one off call removes one registration of a duplicated
	// callback.
	val index = adapterState.indexOf(callback)
	if (index >= 0) {
		adapterState.splice(index, 1)
	}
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
 * Set from the options of each scan; when true, every result is emitted.
 */
private var allowDuplicates: Boolean = false
/**
 * The same callback instance must be passed to stopScan, so it is kept here.
 */
private var scanCallback: BleScanCallback? = null
/**
 * Guards stopDiscoveryInternal so that it only acts on a running scan.
 */
private var scanning: Boolean = false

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
			scanner.stopScan(scanCallback!! as ScanCallback);
		}
	}
	// The flag is cleared and the event sent even when the adapter or scanner is unavailable.
	scanning = false;
	hub.emit("adapterState", AdapterState(true, false));
}

/**
 * 开始搜寻附近的蓝牙外围设备
 * @param options - 开始搜寻附近的蓝牙外围设备参数
 * @param options.allowDuplicatesKey 是否允许重复上报同一设备
 * @param options.powerLevel 扫描模式
 * @param options.success api 调用成功的回调函数
 * @param options.fail 调用失败的回调函数
 * @param options.complete 接口调用结束的回调函数
 */
val startBluetoothDevicesDiscovery: Function1<StartDiscoveryOptions, Unit> = fun (options: StartDiscoveryOptions?) {
	val targetSdk = targetSdk();
	// When both the system and the app target API 31 or higher, this always fails with 9020002
	// before the adapter is touched.
	if (Build.VERSION.SDK_INT >= 31 && targetSdk >= 31) {
		callFail(options?.fail, options?.complete, 9020002, "API 31+ runtime permission need to be granted");
		return;
	}
	val adapter = adapterOk();
	if (adapter == null) {
		callFail(options?.fail, options?.complete, 9020001, "bluetooth adapter not initialized");
		return;
	}
	// Any running scan is stopped before the filter and caches are reset; this also happens when
	// the powerLevel check below fails.
	stopDiscoveryInternal();
	namePrefixFilter = "";
	val prefix = options?.namePrefixFilter;
	if (prefix != null) {
		// The prefix is trimmed, so a whitespace-only prefix becomes empty and disables filtering.
		namePrefixFilter = prefix.trim();
	}
	val powerLevel = options?.powerLevel;
	// Only the four listed names are accepted; any other value fails with 9020015.
	if (powerLevel != null && arrayOf(
		"low",
		"balanced",
		"high",
		"eco"
	).indexOf(powerLevel) < 0) {
		callFail(options?.fail, options?.complete, 9020015, "powerLevel must be one of low, balanced, high and battery save");
		return;
	}

	// Both caches are reset so that every device counts as new for this scan's dedup rule.
	foundDevices.clear();
	discoveredOnce = Map<String, Boolean>();
	allowDuplicates = options?.allowDuplicatesKey ?: false;
	// The scanner is asserted to be present because the adapter was checked just above.
	val scanner = adapter.bluetoothLeScanner!!;
	scanCallback = object : BleScanCallback() {
		override fun onScanResult(callbackType: Int, result: ScanResult) {
			handleScanResult(result);
		}
		override fun onBatchScanResults(results: MutableList<ScanResult>) {
			for (r in results) {
				handleScanResult(r);
			}
		}
		override fun onScanFailed(errorCode: Int) {
			// A failed scan is reported to listeners as an empty device list.
			hub.emit("deviceFound", BluetoothDevicesResult(UTSArray<BluetoothDeviceInfo>()));
		}
	}
	try {
		scanner.startScan(scanCallback!! as ScanCallback);
		// The scanning flag and the adapterState event are set only after startScan returns
		// without throwing.
		scanning = true;
		hub.emit("adapterState", AdapterState(true, true));
		callSuccess(options?.success, options?.complete, _uO());
	} catch (e: Exception) {
		// On failure the callback is dropped, so a later stop does not pass a callback that was
		// never registered.
		scanCallback = null;
		callFail(options?.fail, options?.complete, 9020009, if (e.message != null) e.message!! else "");
	}
}

/**
 * 停止搜寻附近的蓝牙外围设备
 * @param options - 停止搜寻附近的蓝牙外围设备参数
 * @param options.success 停止搜寻附近的蓝牙外围设备成功回调
 * @param options.fail 停止搜寻附近的蓝牙外围设备失败回调
 * @param options.complete 停止搜寻附近的蓝牙外围设备完成回调
 */
val stopBluetoothDevicesDiscovery: Function1<BleCommonOptions, Unit> = fun (options: BleCommonOptions?) {
	// Unlike closing the adapter, this leaves connected devices untouched.
	stopDiscoveryInternal();
	foundDevices.clear();
	discoveredOnce = Map<String, Boolean>();
	callSuccess(options?.success, options?.complete, _uO());
}

/**
 * 获取所有已发现的蓝牙设备，包括已经和本机处于连接状态的设备
 * @param options - 获取所有已发现的蓝牙设备参数
 * @param options.success 获取所有已发现的蓝牙设备成功回调
 * @param options.fail 获取所有已发现的蓝牙设备失败回调
 * @param options.complete 获取所有已发现的蓝牙设备完成回调
 */
val getBluetoothDevices: Function1<GetAllDevicesOptions, Unit> = fun (options: GetAllDevicesOptions?) {
	val list: UTSArray<BluetoothDeviceInfo> = UTSArray<BluetoothDeviceInfo>();
	// Found devices are listed first and connected ones after them, with no deduplication, so a
	// device that is both found and connected appears twice.
	foundDevices.forEach { info: BluetoothDeviceInfo, _: String ->
		list.push(info);
	}
	devices.forEach { ctx: DeviceCtx, _: String ->
		if (!ctx.connected || ctx.gatt == null || ctx.gatt!!.device == null) {
			return@forEach;
		}
		val device = ctx.gatt!!.device!!;
		var name = safeName(device);
		// Entries for connected devices carry a fixed RSSI of -60, an empty local name and no
		// advertisement data.
		list.push(BluetoothDeviceInfo(
			safeAddress(device),
			if (name != null) name else "",
			"",
			UTSNumber.from(-60),
			true,
			null,
			null,
			null
		));
	}
	callSuccess(options?.success, options?.complete, BluetoothDevicesResult(list));
}

/**
 * 获取处于已连接状态的设备
 * @param options - 获取处于已连接状态的设备参数
 * @param options.success 获取处于已连接状态的设备成功回调
 * @param options.fail 获取处于已连接状态的设备失败回调
 * @param options.complete 获取处于已连接状态的设备完成回调
 */
val getConnectedBluetoothDevices: Function1<GetConnectedDevicesOptions, Unit> = fun (options: GetConnectedDevicesOptions?) {
	val list: UTSArray<ConnectedDeviceInfo> = UTSArray<ConnectedDeviceInfo>();
	devices.forEach { ctx: DeviceCtx, _: String ->
		if (!ctx.connected || ctx.gatt == null || ctx.gatt!!.device == null) {
			return@forEach;
		}
		val device = ctx.gatt!!.device!!;
		val name = safeName(device);
		list.push(ConnectedDeviceInfo(
			safeAddress(device),
			if (name != null) name else ""
		));
	}
	callSuccess(options?.success, options?.complete, ConnectedDevicesResult(list));
}

/**
 * 监听寻找到新设备的事件
 * @param callback - 当搜索到新设备的事件回调
 */
val onBluetoothDeviceFound: Function1<Function1<BluetoothDevicesResult, Unit>, Unit> = fun (callback: Function1<BluetoothDevicesResult, Unit>) {
	deviceFound.push(callback)
}

/**
 * 取消监听寻找到新设备的事件
 * @param callback - 当搜索到新设备的事件回调，若不传入则取消所有监听
 */
val offBluetoothDeviceFound: Function1<Function1<BluetoothDevicesResult, Unit>, Unit> = fun (callback: Function1<BluetoothDevicesResult, Unit>?) {
	if (callback == null) {
		deviceFound.length = 0
		return
	}
	val index = deviceFound.indexOf(callback)
	if (index >= 0) {
		deviceFound.splice(index, 1)
	}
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
	// clearAll returns the queued writes, and their fail callbacks are invoked directly instead of
	// going through completeOp.
	val pending = ctx.queue.clearAll();
	var k: Number = 0;
	while (k < pending.length) {
		pending[k].fail?.invoke(err);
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
			pending[i].fail?.invoke(BleFailImpl(9020008));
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
		item.fail?.invoke(BleFailImpl(9020010));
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
				item.success?.invoke(_uO());
				pumpQueue(ctx);
				return;
			}
			val enable = item.enableNotify;
			// Indicate is chosen over notify whenever the characteristic supports it.
			val canIndicate = (characteristic.properties and PROP_INDICATE) != 0;
			// 关闭为 00 00，支持 indicate 时写 02 00，否则写 01 00
			descriptor.value = if (!enable) twoBytes(0, 0) else if (canIndicate) twoBytes(2, 0) else twoBytes(1, 0);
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
		item.fail?.invoke(BleFailImpl(9020012, e.message));
		pumpQueue(ctx);
	}
}
