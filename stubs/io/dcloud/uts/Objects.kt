/*
 * Stand-in for the app runtime's Kotlin library (io.dcloud.uts): the base types of compiled
 * objects and script values: UTSObject, UTSJSONObject with _uO, UTSCallback (a script function)
 * and the JsonNotNull marker, plus console.
 */
package io.dcloud.uts

open class UTSObject

/** A plain script object: named values in insertion order. */
open class UTSJSONObject(vararg pairs: Pair<String, Any?>) {
    private val values = LinkedHashMap<String, Any?>()

    init {
        pairs.forEach { values[it.first] = it.second }
    }

    operator fun get(key: String): Any? = values[key]

    /** The object as JSON text, as JSON.stringify gives it. */
    override fun toString(): String = org.json.JSONObject(values).toString()
}

fun _uO(vararg pairs: Pair<String, Any?>): UTSJSONObject = UTSJSONObject(*pairs)

/** A script function handed to native code; fnJS caches the native function made for it. */
abstract class UTSCallback {
    var fnJS: Any? = null

    abstract fun invoke(vararg args: Any?): Any?
}

/** Marks a field that JSON conversion never leaves null. */
annotation class JsonNotNull

object console {
    fun log(vararg args: Any?) {
        println(args.joinToString(" "))
    }
}
