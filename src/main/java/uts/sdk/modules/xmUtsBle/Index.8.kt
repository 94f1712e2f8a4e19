/*
 * Bridges calls from the JavaScript side to Kotlin BLE function values. Each ByJs function turns
 * its JSON-object options into the matching typed options class. It wraps the optional success,
 * fail and complete callbacks in non-null lambdas that forward only when the caller supplied one.
 * Listener functions wrap a UTSCallback in a Kotlin function and keep it in callback.fnJS, so a
 * later off call with the same UTSCallback passes the identical function object. Every target is a
 * private lateinit function property, so it must be assigned before its wrapper runs, or Kotlin
 * throws UninitializedPropertyAccessException.
 */
package uts.sdk.modules.xmUtsBle

import io.dcloud.uts.UTSCallback

/**
 * Target for notifyBLECharacteristicValueByJs; it receives fully built NotifyValueOptions, never
 * the raw JSON object.
 */
private lateinit var notifyBLECharacteristicValue: (options: NotifyValueOptions) -> Unit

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
private lateinit var onBLECharacteristicValueChange: (callback: (res: BLECharacteristicValueChangeRes) -> Unit) -> Unit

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
private lateinit var offBLECharacteristicValueChange: (callback: ((res: BLECharacteristicValueChangeRes) -> Unit)?) -> Unit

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
private lateinit var onBLECharacteristicString: (callback: (res: BLECharacteristicStringChangeRes) -> Unit, encoding: String?) -> Unit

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

private lateinit var offBLECharacteristicString: (callback: ((res: BLECharacteristicStringChangeRes) -> Unit)?) -> Unit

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

private lateinit var setBLEMTU: (options: SetBLEMTUOptions) -> Unit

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

private lateinit var startBLEAdvertising: (options: AdvertiseOptions) -> Unit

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

private lateinit var stopBLEAdvertising: (options: BleCommonOptions?) -> Unit

fun stopBLEAdvertisingByJs(options: BleCommonOptionsJSONObject?) {
    // When no options come in, stopBLEAdvertising receives null rather than an options object with
    // empty callbacks.
    val argOptions = if (options != null) {
        BleCommonOptions({ res ->
            options.success?.invoke(res)
        }, { res ->
            options.fail?.invoke(res)
        }, { res ->
            options.complete?.invoke(res)
        })
    } else {
        null
    }
    return stopBLEAdvertising(argOptions);
}

private lateinit var onBLEAdvertisingStateChange: (callback: (res: BleAdvertisingStateRes) -> Unit) -> Unit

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

private lateinit var offBLEAdvertisingStateChange: (callback: ((res: BleAdvertisingStateRes) -> Unit)?) -> Unit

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

private lateinit var startGattServer: (options: StartGattServerOptions) -> Unit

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

private lateinit var stopGattServer: (options: BleCommonOptions?) -> Unit

fun stopGattServerByJs(options: BleCommonOptionsJSONObject?) {
    // As with stopping advertising, absent options reach stopGattServer as null.
    val argOptions = if (options != null) {
        BleCommonOptions({ res ->
            options.success?.invoke(res)
        }, { res ->
            options.fail?.invoke(res)
        }, { res ->
            options.complete?.invoke(res)
        })
    } else {
        null
    }
    return stopGattServer(argOptions);
}

private lateinit var onGattServerReadRequest: (callback: (res: GattServerRequestRes) -> Unit) -> Unit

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

private lateinit var offGattServerReadRequest: (callback: ((res: GattServerRequestRes) -> Unit)?) -> Unit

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

private lateinit var onGattServerWriteRequest: (callback: (res: GattServerRequestRes) -> Unit) -> Unit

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

private lateinit var offGattServerWriteRequest: (callback: ((res: GattServerRequestRes) -> Unit)?) -> Unit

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

private lateinit var onGattServerConnectionStateChange: (callback: (res: GattServerConnectionRes) -> Unit) -> Unit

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

private lateinit var offGattServerConnectionStateChange: (callback: ((res: GattServerConnectionRes) -> Unit)?) -> Unit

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

private lateinit var sendGattServerResponse: (options: GattServerResponseOptions) -> Unit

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

private lateinit var sendGattServerNotification: (options: GattServerNotifyOptions) -> Unit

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
