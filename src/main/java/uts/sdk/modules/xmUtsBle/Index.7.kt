/*
 * Each function takes an options object or a UTSCallback from script code, rebuilds the typed
 * options value the matching Bluetooth function expects, and calls it once. Results and errors
 * come back only through callbacks. Each wrapper lambda forwards to success, fail or complete with
 * a safe call, so a handler the script left out is skipped instead of raising an error. Each
 * on/off pair shares state through callback.fnJS: whichever call sees a UTSCallback first stores a
 * typed function there, and every later call reuses that same object.
 */
package uts.sdk.modules.xmUtsBle

import io.dcloud.uts.ArrayBuffer
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback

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
        OpenBluetoothAdapterOptions(options!!.requestPermissions, { res -> options.success?.invoke(res) }, { err -> options.fail?.invoke(err) }, { res -> options.complete?.invoke(res) })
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
