/*
 * Holds the list of a device's services as one result object.
 */
package uts.sdk.modules.xmUtsBle

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class BleServicesResult(@JsonNotNull open var services: UTSArray<BluetoothServiceInfo>) : UTSObject()
