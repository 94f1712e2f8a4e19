/*
 * Checks the module's byte codecs through their ByJs entry points: UTF-8 and GBK text conversion,
 * hex and number-array conversion, buffer splitting and UUID expansion, mostly as round trips plus
 * fixed hex results.
 */
package uts.sdk.modules.xmUtsBle

import io.dcloud.uts.ArrayBuffer
import io.dcloud.uts._uA
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BleCodecTest {
    private fun hex(b: ArrayBuffer) = bufferToHexByJs(b)
    private fun buf(h: String) = hexToBufferByJs(h)

    @Test
    fun utf8RoundTrips() {
        for (text in listOf("BLE 1.0", "中文蓝牙", "é", "😀")) {
            assertEquals(text, decodeUtf8ByJs(encodeUtf8ByJs(text)))
        }
        assertEquals("c3a9", hex(encodeUtf8ByJs("é")))
        assertEquals("e4b8ad", hex(encodeUtf8ByJs("中")))
        // The emoji is a single code point written as a surrogate pair, and it encodes to four
        // bytes.
        assertEquals("f09f9880", hex(encodeUtf8ByJs("😀")))
    }

    @Test
    fun utf8MalformedInputGivesReplacementCharacters() {
        assertEquals("\uFFFD", decodeUtf8ByJs(buf("ff")))
        // A truncated three-byte sequence gives one replacement per byte; c3 followed by the
        // non-continuation byte 41 gives one replacement and keeps A.
        assertEquals("\uFFFD\uFFFD", decodeUtf8ByJs(buf("e4b8")))
        assertEquals("\uFFFDA", decodeUtf8ByJs(buf("c341")))
    }

    @Test
    fun gbkRoundTripsThroughThePlatformTable() {
        assertEquals("b0a1", hex(encodeGBKByJs("啊")))
        assertEquals("啊", decodeGBKByJs(buf("b0a1")))
        for (text in listOf("中文蓝牙 BLE", "ＡＢＣ、。")) {
            assertEquals(text, decodeGBKByJs(encodeGBKByJs(text)))
        }
        // The platform GBK table maps € to the single byte 80 in both directions; the unmappable
        // emoji becomes 3f, a question mark, after A.
        assertEquals("80", hex(encodeGBKByJs("€")))
        assertEquals("€", decodeGBKByJs(buf("80")))
        assertEquals("413f", hex(encodeGBKByJs("A😀")))
    }

    @Test
    fun gbkBadPairsGiveReplacementCharacters() {
        // 81 followed by the invalid trail byte 20 gives a replacement and keeps the space; a lone
        // ff or a truncated b0 each give one replacement.
        assertEquals("\uFFFD ", decodeGBKByJs(buf("8120")))
        assertEquals("\uFFFD", decodeGBKByJs(buf("ff")))
        assertEquals("\uFFFD", decodeGBKByJs(buf("b0")))
    }

    @Test
    fun hexAndBytes() {
        // Spaces and dashes are dropped, case is ignored, and an odd digit count gets a leading
        // zero, so abc becomes 0a bc.
        assertEquals("0a0b0c", hex(buf("0A 0b-0c")))
        assertEquals("0abc", hex(buf("abc")))
        assertEquals("", hex(buf("")))
        // Numbers keep their low eight bits, so 256 becomes 00 and -1 becomes ff; reading back
        // gives unsigned values from 0 to 255.
        assertEquals("00ff41", hex(bytesToBufferByJs(_uA<Number>(256, -1, 65))))
        assertEquals(listOf<Number>(0, 255, 65), bufferToBytesByJs(buf("00ff41")).toList())
    }

    @Test
    fun splitSizes() {
        assertEquals(listOf(20, 20, 5), splitBufferByJs(ArrayBuffer(45), 20).map { it.byteLength })
        // A chunk size of 0 leaves the buffer whole as one piece.
        assertEquals(listOf(45), splitBufferByJs(ArrayBuffer(45), 0).map { it.byteLength })
        assertEquals("0102|03", splitBufferByJs(buf("010203"), 2).joinToString("|") { hex(it) })
    }

    @Test
    fun uuids() {
        // Four hex digits fill in after 0000 and eight replace the whole first group, both on the
        // Bluetooth base UUID; 32 digits get dashes and lower case; uuidEquals compares the
        // expanded forms regardless of case.
        assertEquals("0000180d-0000-1000-8000-00805f9b34fb", expandUuidByJs("180D"))
        assertEquals("12345678-0000-1000-8000-00805f9b34fb", expandUuidByJs("12345678"))
        assertEquals("12345678-9abc-def0-1234-56789abcdef0", expandUuidByJs("123456789ABCDEF0123456789ABCDEF0"))
        assertTrue(uuidEqualsByJs("180D", "0000180D-0000-1000-8000-00805F9B34FB"))
        assertFalse(uuidEqualsByJs("180D", "180F"))
    }
}
