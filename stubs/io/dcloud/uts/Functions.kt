/*
 * Stand-in for the app runtime's Kotlin library (io.dcloud.uts): the function forms of the number
 * operators, which compiled code calls as compareTo(a, b) and inc(a).
 */
package io.dcloud.uts

fun compareTo(a: Number, b: Number): Int = a.compareTo(b)

fun inc(a: Number): Number = a + 1
