/*
 * Options for opening a connection to deviceId; timeout and each of the success, fail and complete
 * callbacks may be omitted.
 */
package uts.sdk.modules.xmUtsBle

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class CreateBLEConnectionOptions(
	@JsonNotNull
	open var deviceId: String,
	open var timeout: Number? = null,
	open var success: ((Any) -> Unit)? = null,
	open var fail: ((BleFail) -> Unit)? = null,
	open var complete: ((Any) -> Unit)? = null,
) : UTSObject()
