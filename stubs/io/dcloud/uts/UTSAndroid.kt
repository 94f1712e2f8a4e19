/*
 * Stand-in for the app runtime's UTSAndroid (io.dcloud.uts): the running Application, the app's
 * current Activity (which the host hands over with setUniActivity), a main-thread dispatcher and
 * the system permission checks. requestSystemPermission stands in for the system dialog: it answers
 * from what the system has granted.
 */
package io.dcloud.uts

import android.app.Activity
import android.app.ActivityThread
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper

object UTSAndroid {
    private var uniActivity: Activity? = null

    /** Called by the host when its activity comes to the front or goes away. */
    fun setUniActivity(activity: Activity?) {
        uniActivity = activity
    }

    fun getAppContext(): Context? = ActivityThread.currentApplication()

    fun getUniActivity(): Activity? = uniActivity

    fun getDispatcher(name: String?): UTSTaskDispatcher = UTSTaskDispatcher(Looper.getMainLooper())

    private fun granted(context: Context, permissions: UTSArray<String>): UTSArray<String> {
        val out = UTSArray<String>()
        permissions.forEach {
            if (context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED) out.push(it)
        }
        return out
    }

    fun checkSystemPermissionGranted(context: Activity, permissions: UTSArray<String>): Boolean =
        granted(context, permissions).size == permissions.size

    /** success(allRight, granted) when any permission is granted, else fail(doNotAskAgain, granted). */
    fun requestSystemPermission(
        context: Activity,
        requestPermission: UTSArray<String>,
        success: (allRight: Boolean, grantedList: UTSArray<String>) -> Unit,
        fail: (doNotAskAgain: Boolean, grantedList: UTSArray<String>) -> Unit,
    ) {
        val grantedList = granted(context, requestPermission)
        if (grantedList.isEmpty()) {
            fail(false, grantedList)
        } else {
            success(grantedList.size == requestPermission.size, grantedList)
        }
    }
}

/** Runs tasks on one looper's thread. */
class UTSTaskDispatcher(looper: Looper) {
    private val handler = Handler(looper)

    fun async(action: (param: Any?) -> Unit, param: Any? = null) {
        handler.post { action(param) }
    }
}
