package uts.sdk.modules.xmUtsBle

import io.dcloud.uts.ArrayBuffer
import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

// 蓝牙写入值选项
open class WriteValueOptions(
    /* 蓝牙设备ID */
    @JsonNotNull
    var deviceId: String,
    /* 蓝牙服务ID */
    @JsonNotNull
    var serviceId: String,
    /* 蓝牙特征ID */
    @JsonNotNull
    var characteristicId: String,
    /* 要写入的特性值，与valueHex参数二选一 */
    var value: ArrayBuffer? = null,

    /* 要写入的hex格式特性值，与value参数二选一 */
    var valueHex: String? = null,

    /* 写入类型：write-有响应，writeNoResponse-无响应 */
    var type: String? = null,

    /* 写入成功回调 */
    var success: ((result: Any) -> Unit)? = null,

    /* 写入失败回调 */
    var fail: ((error: BleFail) -> Unit)? = null,

    /* 写入完成回调 */
    var complete: ((res: Any) -> Unit)? = null
) : UTSObject()
