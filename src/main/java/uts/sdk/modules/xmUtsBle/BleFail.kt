/*
 * Error type for BLE failures that redeclares errCode as a mutable Number.
 */
package uts.sdk.modules.xmUtsBle

import io.dcloud.uniapp.IUniError

interface BleFail: IUniError {
	override var errCode: Number
}
