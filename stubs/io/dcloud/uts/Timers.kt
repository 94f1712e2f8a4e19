/*
 * Stand-in for the app runtime's Kotlin library (io.dcloud.uts): setTimeout and clearTimeout with
 * numeric ids, run on the main looper as the runtime does.
 */
package io.dcloud.uts

import android.os.Handler
import android.os.Looper

private var lastTimerId = 0
private val timers = HashMap<Int, Pair<Handler, Runnable>>()

fun setTimeout(callback: () -> Unit, timeout: Number? = null): Number {
    val id = ++lastTimerId
    val handler = Handler(Looper.getMainLooper())
    val runnable = Runnable {
        timers.remove(id)
        callback()
    }
    timers[id] = Pair(handler, runnable)
    handler.postDelayed(runnable, maxOf(0L, timeout?.toLong() ?: 0L))
    return id
}

fun clearTimeout(id: Number?) {
    val timer = if (id != null) timers.remove(id.toInt()) else null
    timer?.first?.removeCallbacks(timer.second)
}
