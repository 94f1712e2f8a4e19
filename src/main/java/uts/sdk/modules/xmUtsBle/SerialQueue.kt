/*
 * A first-in, first-out queue of QueuedWrite items, with a running flag and the last started item.
 */
package uts.sdk.modules.xmUtsBle

import io.dcloud.uts.UTSArray
import io.dcloud.uts.numberEquals

class SerialQueue {
  var items: UTSArray<QueuedWrite> = UTSArray()
  var running: Boolean = false
  var lastStarted: QueuedWrite? = null
  fun push(item: QueuedWrite) { items.push(item) }
  fun size(): Number { return items.length }
  /**
   * Returns null when the queue is empty; otherwise removes and returns the oldest item.
   */
  fun shift(): QueuedWrite? {
    if (numberEquals(items.length, 0)) return null
    val first = items[0]
    items.splice(0, 1)
    return first
  }
  /**
   * Returns a copy of the pending items, then empties the queue and resets its state.
   */
  fun clearAll(): UTSArray<QueuedWrite> {
    val copy = items.slice(0)
    items = UTSArray()
    running = false
    lastStarted = null
    return copy
  }
}
