/*
 * Holds a string-write request as a JSON object, with the same fields as the string-write options
 * class but with callbacks typed as UTSCallback instead of Kotlin function types.
 */
package uts.sdk.modules.xmUtsBle

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

/**
 * The four lateinit properties throw if read before they are assigned, while the optional ones
 * default to null.
 */
open class WriteStringOptionsJSONObject : UTSJSONObject() {
    /** 蓝牙设备ID */
    lateinit var deviceId: String

    /** 蓝牙服务ID */
    lateinit var serviceId: String

    /** 蓝牙特征ID */
    lateinit var characteristicId: String

    /** 要写入的字符串值 */
    lateinit var value: String

    /** 字符串编码 */
    var encoding: String? = null

    /** 是否自动分包 */
    var autoSplit: Boolean? = null

    /** 分包大小 */
    var chunkSize: Number? = null

    /** 分片之间的间隔时间（毫秒） */
    var splitInterval: Number? = null

    /** 写入类型：write-有响应，writeNoResponse-无响应 */
    var type: String? = null

    /** 写入成功回调 */
    var success: UTSCallback? = null

    /** 写入失败回调 */
    var fail: UTSCallback? = null

    /** 写入完成回调 */
    var complete: UTSCallback? = null
}
