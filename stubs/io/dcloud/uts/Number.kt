/*
 * Stand-in for the app runtime's Kotlin library (io.dcloud.uts): JavaScript number arithmetic on
 * kotlin.Number. Integral operands stay Int while the result fits, other results are Doubles, and
 * the bit operators work on 32-bit integers as in JavaScript.
 */
package io.dcloud.uts

private fun Number.isIntegral(): Boolean = this is Int || this is Long || this is Short || this is Byte

private fun jsNumber(value: Double): Number =
    if (value % 1.0 == 0.0 && value >= Int.MIN_VALUE && value <= Int.MAX_VALUE) value.toInt() else value

private fun jsNumber(value: Long): Number =
    if (value >= Int.MIN_VALUE && value <= Int.MAX_VALUE) value.toInt() else value.toDouble()

/** JavaScript ToInt32. */
private fun Number.toInt32(): Int {
    if (isIntegral()) return toLong().toInt()
    val d = toDouble()
    return if (d.isFinite()) d.toLong().toInt() else 0
}

operator fun Number.plus(other: Number): Number =
    if (isIntegral() && other.isIntegral()) jsNumber(toLong() + other.toLong()) else jsNumber(toDouble() + other.toDouble())

operator fun Number.minus(other: Number): Number =
    if (isIntegral() && other.isIntegral()) jsNumber(toLong() - other.toLong()) else jsNumber(toDouble() - other.toDouble())

operator fun Number.times(other: Number): Number = jsNumber(toDouble() * other.toDouble())

operator fun Number.inc(): Number = this + 1

operator fun Number.compareTo(other: Number): Int =
    if (isIntegral() && other.isIntegral()) toLong().compareTo(other.toLong()) else toDouble().compareTo(other.toDouble())

infix fun Number.and(other: Number): Number = toInt32() and other.toInt32()

infix fun Number.or(other: Number): Number = toInt32() or other.toInt32()

infix fun Number.shl(bits: Number): Number = toInt32() shl (bits.toInt32() and 31)

infix fun Number.shr(bits: Number): Number = toInt32() shr (bits.toInt32() and 31)

fun Number.toString(radix: Number): String =
    if (isIntegral() || toDouble() % 1.0 == 0.0) java.lang.Long.toString(toLong(), radix.toInt()) else toDouble().toString()

/** Numbers are equal by value, whatever their Kotlin type; anything else by equals. */
fun numberEquals(a: Any?, b: Any?): Boolean {
    if (a is Number && b is Number) return compareTo(a, b) == 0
    return a == b
}

object UTSNumber {
    fun from(value: Int): Number = value
}
