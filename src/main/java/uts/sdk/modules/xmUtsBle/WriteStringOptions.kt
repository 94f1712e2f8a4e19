package uts.sdk.modules.xmUtsBle

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

// 蓝牙写入字符串选项
open class WriteStringOptions(
    /* 蓝牙设备ID */
    @JsonNotNull
    var deviceId: String,
    /* 蓝牙服务ID */
    @JsonNotNull
    var serviceId: String,
    /* 蓝牙特征ID */
    @JsonNotNull
    var characteristicId: String,
    /* 要写入的字符串值 */
    @JsonNotNull
    var value: String,
    /* 字符串编码 */
    var encoding: String? = null,
    /* 是否自动分包 */
    var autoSplit: Boolean? = null,
    /* 分包大小 */
    var chunkSize: Number? = null,
    /* 分片之间的间隔时间（毫秒） */
    var splitInterval: Number? = null,
    /* 写入类型：write-有响应，writeNoResponse-无响应 */
    var type: String? = null,
    /* 写入成功回调 */
    var success: ((result: Any) -> Unit)? = null,
    /* 写入失败回调 */
    var fail: ((error: BleFail) -> Unit)? = null,
    /* 写入完成回调 */
    var complete: ((res: Any) -> Unit)? = null
) : UTSObject()
