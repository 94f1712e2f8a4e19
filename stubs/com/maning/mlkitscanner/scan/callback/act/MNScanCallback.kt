/*
 * Stand-in for the scanner library's scan-screen callback: told once when the scan screen closes.
 */
package com.maning.mlkitscanner.scan.callback.act

import android.content.Intent

interface MNScanCallback {
    fun onActivityResult(resultCode: Int, data: Intent)
}
