/*
 * Stand-in for the app runtime's Kotlin library (io.dcloud.uts): ArrayBuffer and Uint8Array as
 * JavaScript typed arrays. A Uint8Array is a view on its buffer and stores the low 8 bits of each
 * value.
 */
package io.dcloud.uts

import java.nio.ByteBuffer

class ArrayBuffer internal constructor(internal val bytes: ByteArray) {
    constructor(byteLength: Number) : this(ByteArray(byteLength.toInt()))

    val byteLength: Number get() = bytes.size

    /** A ByteBuffer over this buffer's own memory. */
    fun toByteBuffer(): ByteBuffer = ByteBuffer.wrap(bytes)

    companion object {
        /** Copies the remaining bytes of the ByteBuffer. */
        fun fromByteBuffer(buffer: ByteBuffer): ArrayBuffer {
            val bytes = ByteArray(buffer.remaining())
            buffer.duplicate().get(bytes)
            return ArrayBuffer(bytes)
        }
    }
}

class Uint8Array(val buffer: ArrayBuffer) {
    constructor(length: Number) : this(ArrayBuffer(length))

    val length: Number get() = buffer.bytes.size

    operator fun get(index: Number): Number = buffer.bytes[index.toInt()].toInt() and 0xFF

    operator fun set(index: Number, value: Number) {
        buffer.bytes[index.toInt()] = (value and 0xFF).toByte()
    }
}
