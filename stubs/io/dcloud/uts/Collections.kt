/*
 * Stand-in for the app runtime's Kotlin library (io.dcloud.uts): UTSArray as a JavaScript Array,
 * Map as a JavaScript Map (insertion order, numbers as keys by value) and the _uA factory.
 */
package io.dcloud.uts

open class UTSArray<E> : ArrayList<E>() {
    val length: Number get() = size

    fun push(vararg items: E): Number {
        addAll(items)
        return size
    }

    operator fun get(index: Number): E = get(index.toInt())

    /** Removes deleteCount items from start and returns them. */
    fun splice(start: Number, deleteCount: Number): UTSArray<E> {
        val from = start.toInt().coerceIn(0, size)
        val to = (from + deleteCount.toInt()).coerceIn(from, size)
        val removed = slice(from, to)
        subList(from, to).clear()
        return removed
    }

    fun slice(start: Number, end: Number = size): UTSArray<E> {
        val from = start.toInt().coerceIn(0, size)
        val out = UTSArray<E>()
        out.addAll(subList(from, end.toInt().coerceIn(from, size)))
        return out
    }

    fun join(separator: String): String = joinToString(separator) { it?.toString() ?: "" }
}

fun <T> _uA(vararg items: T): UTSArray<T> {
    val out = UTSArray<T>()
    out.addAll(items)
    return out
}

open class Map<K, V>() {
    private val entries = LinkedHashMap<Any?, Pair<K, V>>()

    /** Builds the map from [key, value] pairs. */
    @Suppress("UNCHECKED_CAST")
    constructor(pairs: UTSArray<UTSArray<Any>>) : this() {
        pairs.forEach { set(it[0] as K, it[1] as V) }
    }

    // SameValueZero: 1 and 1.0 are one key.
    private fun keyOf(key: Any?): Any? = if (key is Number && key.toDouble() % 1.0 == 0.0) key.toLong() else key

    fun get(key: K): V? = entries[keyOf(key)]?.second

    fun set(key: K, value: V): Map<K, V> {
        entries[keyOf(key)] = Pair(key, value)
        return this
    }

    fun has(key: K): Boolean = entries.containsKey(keyOf(key))

    fun delete(key: K): Boolean = entries.remove(keyOf(key)) != null

    fun clear() = entries.clear()

    fun forEach(callback: (value: V) -> Unit) = entries.values.toList().forEach { callback(it.second) }

    fun forEach(callback: (value: V, key: K) -> Unit) = entries.values.toList().forEach { callback(it.second, it.first) }
}
