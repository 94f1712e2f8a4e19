/*
 * Keeps a list of listeners per event name, each tagged with a user key; on appends, off removes
 * one entry for a user or empties the list, and emit calls them in registration order.
 */
package uts.sdk.modules.xmUtsBle

import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray
import io.dcloud.uts.compareTo
import io.dcloud.uts.inc
import io.dcloud.uts.numberEquals

open class EventHub {
	private var listeners: Map<String, UTSArray<EventItem>> = Map<String, UTSArray<EventItem>>()
	open fun on(name: String, user: Any, callback: (Any) -> Unit) {
		var arr = this.listeners.get(name)
		if (arr == null) {
			arr = UTSArray<EventItem>()
			this.listeners.set(name, arr)
		}
		var item = EventItem()
		item.user = user
		item.callback = callback
		arr.push(item)
	}
	open fun off(name: String, user: Any?) {
		var arr = this.listeners.get(name)
		if (arr == null) {
			return
		}
		// A null user empties the list but leaves the name registered.
		if (user == null) {
			arr.clear()
			return
		}
		var idx = this.indexOfUser(arr, user)
		// indexOfUser gives -1 when nothing matches; only the first match is removed.
		if (compareTo(idx, 0) >= 0) {
			arr.splice(idx, 1)
		}
	}
	private fun indexOfUser(arr: UTSArray<EventItem>, user: Any): Number {
		var i: Number = 0
		while(compareTo(i, arr.length) < 0){
			if (numberEquals(arr[i].user, user)) {
				return i
			}
			i = inc(i)
		}
		return -1
	}
	open fun emit(name: String, res: Any) {
		var arr = this.listeners.get(name)
		if (arr == null || numberEquals(arr.length, 0)) {
			return
		}
		// Looping over a copy keeps listeners added or removed during emit from changing this
		// pass.
		var snapshot = arr.slice(0)
		var i: Number = 0
		while(compareTo(i, snapshot.length) < 0){
			snapshot[i].callback.invoke(res)
			i = inc(i)
		}
	}
	open fun count(name: String): Number { // 统计某事件的监听数量
		var arr = this.listeners.get(name)
		if (arr == null) {
			return 0
		}
		return arr.length
	}
	open fun clear(name: String) { // 清理某事件的全部监听器
		this.listeners.delete(name)
	}
}
