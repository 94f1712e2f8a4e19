/*
 * Pairs a listener callback with the user key used to remove it.
 */
package uts.sdk.modules.xmUtsBle

open class EventItem {
	open var user: Any? = null
	open var callback: ((Any) -> Unit) = { Unit }
}
