/*
 * Options for calls that need only a deviceId; the success, fail and complete callbacks are
 * optional.
 */
package uts.sdk.modules.xmUtsBle

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class DeviceIdOptions(
	@JsonNotNull
	open var deviceId: String,
	open var success: ((Any) -> Unit)? = null,
	open var fail: ((BleFail) -> Unit)? = null,
	open var complete: ((Any) -> Unit)? = null,
) : UTSObject()
