/*
 * Stand-in for the app runtime's Kotlin library (io.dcloud.uts): the JavaScript String methods
 * that compiled code calls on kotlin.String, working on UTF-16 code units, and UTSRegExp.
 */
package io.dcloud.uts

import kotlin.text.indexOf as kotlinIndexOf
import kotlin.text.split as kotlinSplit

fun String.charCodeAt(index: Number): Number? {
    val i = index.toInt()
    return if (i in 0 until length) this[i].code else null
}

fun String.charAt(index: Number): String {
    val i = index.toInt()
    return if (i in 0 until length) this[i].toString() else ""
}

fun String.Companion.fromCharCode(vararg codes: Number): String {
    val sb = StringBuilder()
    codes.forEach { sb.append((it and 0xFFFF).toInt().toChar()) }
    return sb.toString()
}

fun String.indexOf(searchString: String, position: Number = 0): Number =
    kotlinIndexOf(searchString, position.toInt().coerceIn(0, length))

fun String.split(separator: String): UTSArray<String> {
    val out = UTSArray<String>()
    if (separator.isEmpty()) {
        forEach { out.push(it.toString()) }
    } else {
        out.addAll(kotlinSplit(separator))
    }
    return out
}

fun String.toUpperCase(): String = uppercase()

fun String.toLowerCase(): String = lowercase()

/** A JavaScript regular expression; the g flag replaces every match, i ignores case. */
class UTSRegExp(pattern: String, val flags: String = "") {
    val regex = Regex(pattern, if (flags.contains('i')) setOf(RegexOption.IGNORE_CASE) else emptySet())
}

fun String.replace(regExp: UTSRegExp, replacement: String): String =
    if (regExp.flags.contains('g')) regExp.regex.replace(this, replacement) else regExp.regex.replaceFirst(this, replacement)
