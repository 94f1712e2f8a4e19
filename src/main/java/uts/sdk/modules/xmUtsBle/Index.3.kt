/*
 * Converts between strings, held as UTF-16 code units, and byte buffers in UTF-8 or GBK. UTF-8 is
 * computed bit by bit, while GBK depends on lookup tables. ensureTables builds these tables once
 * from the rows returned by GBK_DECODING_ROWS and stores them in the two top-level caches.
 * decodeGBK and encodeGBK both call ensureTables before any lookup. The two ByEncoding functions
 * choose GBK only for the exact lowercase name "gbk"; any other name falls back to UTF-8.
 */
package uts.sdk.modules.xmUtsBle

import io.dcloud.uts.ArrayBuffer
import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray
import io.dcloud.uts.Uint8Array
import io.dcloud.uts.and
import io.dcloud.uts.charCodeAt
import io.dcloud.uts.compareTo
import io.dcloud.uts.fromCharCode
import io.dcloud.uts.inc
import io.dcloud.uts.minus
import io.dcloud.uts.or
import io.dcloud.uts.plus
import io.dcloud.uts.shl
import io.dcloud.uts.shr
import io.dcloud.uts.split
import io.dcloud.uts.times

// ========== 数据转换：UTS + Android平台 ==========
// 中文说明：分别实现字符串与字节数组的 UTF-8/GBK 编码解码

// GBK 转换使用的常量池（无需外部文件）
var decodeRowsCache : UTSArray<UTSArray<String>>? = null;
/**
 * Maps a code point to its GBK pair packed as lead*0x100+trail. It stays null until ensureTables
 * assigns it together with decodeRowsCache.
 */
var encodeMapCache : Map<Number, Number>? = null;

// GBK 分路表：把 blob 拆分为解码行 (Array<Array<String>>)，row 用 \x02 分隔，cell 用 \x01 分隔
fun GBK_DECODING_ROWS(): UTSArray<UTSArray<String>> {
    val rows = UTSArray<UTSArray<String>>()
    val flat = run {
        val rowsBlob = gbkBlob()
        val parts = rowsBlob.split("\u0002")
        var i: Number = 0
        while(i < parts.length) {
            val row = parts[i] ?: ""
            rows.push(row.split("\u0001"))
            i++
        }
        rows
    }
    return flat
}

fun encodeUtf8(text: String): ArrayBuffer {
    // One UTF-16 unit needs at most 3 bytes and a surrogate pair (two units) needs 4, so
    // length*4+1 can never overflow. The unused tail is dropped later.
    val bytes = Uint8Array(text.length * 4 + 1)
    var offset: Number = 0
    var i: Number = 0
    while(i < text.length) {
        var code = text.charCodeAt(i) ?: 0
        var step: Number = 1
        // An unpaired high surrogate keeps step 1 and is written as its own 3-byte sequence.
        if(code >= 0xD800 && code <= 0xDBFF && i + 1 < text.length) {
            val next = text.charCodeAt(i + 1) ?: 0
            if(next >= 0xDC00 && next <= 0xDFFF) {
                val high = code - 0xD800;
                val low = next - 0xDC00;
                // Example: D83D DE00 gives high 0x3D and low 0x200, so (0x3D shl 10)+0x200+0x10000
                // = 0x1F600.
                code = (high shl 10) + low + 0x10000
                step = 2
            }
        }
        if(code < 0x80) {
            bytes.set(offset, code)
            offset += 1
        } else if(code < 0x800) {
            // Example: é (0xE9) becomes 0xC0|3 = 0xC3, then 0x80|0x29 = 0xA9.
            bytes.set(offset, (0xC0 or (code shr 6)))
            bytes.set(offset + 1, (0x80 or (code and 0x3F)))
            offset += 2
        } else if(code < 0x10000) {
            bytes.set(offset, (0xE0 or (code shr 12)))
            bytes.set(offset + 1, (0x80 or ((code shr 6) and 0x3F)))
            bytes.set(offset + 2, (0x80 or (code and 0x3F)))
            offset += 3
        } else {
            bytes.set(offset, (0xF0 or (code shr 18)))
            bytes.set(offset + 1, (0x80 or ((code shr 12) and 0x3F)))
            bytes.set(offset + 2, (0x80 or ((code shr 6) and 0x3F)))
            bytes.set(offset + 3, (0x80 or (code and 0x3F)))
            offset += 4
        }
        i += step
    }
    // Only the bytes actually written are copied, so the returned buffer's length equals the
    // encoded length.
    val trimmed = Uint8Array(offset)
    i = 0
    while(i < offset) {
        trimmed.set(i, bytes[i] ?: 0)
        i++
    }
    return trimmed.buffer!!
}

fun decodeUtf8(buffer: ArrayBuffer): String {
    val u8 = Uint8Array(buffer)
    var s = ""
    var i: Number = 0
    while(i < u8.length) {
        val b0 = u8[i] ?: 0
        if(b0 < 0x80) {
            s += String.fromCharCode(b0)
            i += 1
            continue
        }
        var extra: Int = 0;
        var code: Number = 0;
        // The lead byte's high bits set how many continuation bytes follow, and its low bits start
        // the code point.
        if((b0 and 0xE0) == 0xC0) {
            extra = 1;
            code = b0 and 0x1F
        } else if((b0 and 0xF0) == 0xE0) {
            extra = 2;
            code = b0 and 0x0F
        } else if((b0 and 0xF8) == 0xF0) {
            extra = 3;
            code = b0 and 0x07
        } else {
            // A stray continuation byte, or a lead byte of 0xF8 or higher, gives one U+FFFD per
            // byte.
            s += "\uFFFD"
            i += 1
            continue
        }
        // A sequence cut off by the end of the buffer gives U+FFFD and moves one byte forward.
        if(i + extra >= u8.length) {
            s += "\uFFFD"
            i += 1
            continue
        }
        var ok = true
        var j: Number = 1
        while(j <= extra) {
            val bj = u8[(i + j)] ?: 0
            if((bj and 0xC0) != 0x80) {
                ok = false
                break
            }
            code = (code shl 6) or (bj and 0x3F)
            j++
        }
        if(!ok) {
            s += "\uFFFD"
            // Moving only one byte lets the bad continuation byte be read again as a possible lead
            // byte.
            i += 1
            continue
        }
        val cpNum = code;
        if(cpNum < 0x10000) {
            s += String.fromCharCode(cpNum)
        } else {
            // Code points above 0xFFFF are split back into surrogates. Example: 0x1F600 gives
            // u=0xF600, hi=0xD83D, lo=0xDE00.
            val u = cpNum - 0x10000;
            val hi = 0xD800 + (u shr 10);
            val lo = 0xDC00 + (u and 0x3FF);
            s += String.fromCharCode(hi).toString() + String.fromCharCode(lo)
        }
        i += (extra + 1)
    }
    return s
}

// 一次性构建解码行与编码映射 (Map<Number, Number>)
fun ensureTables() {
    // A non-null decodeRowsCache marks that the tables are built. Both caches are assigned only
    // after the loop ends.
    if(decodeRowsCache != null) return;
    val rows = GBK_DECODING_ROWS()
    val d = UTSArray<UTSArray<String>>()
    val e = Map<Number, Number>()
    var r: Number = 0
    while(r < rows.length) {
        val row = rows[r];
        d.push(row)
        var c: Number = 0
        while(c < row.length) {
            val str = row[c];
            if(str.length == 0) {
                c++
                continue
            }
            // Cells 0..0x3E map to trail bytes 0x40..0x7E, and cell 0x3F onward maps to 0x80
            // onward, so 0x7F is skipped. Example: r=0, c=0x3F gives 0x8180.
            val trailByte = if(c < 0x3F) {
                0x40 + c
            } else {
                0x80 + (c - 0x3F)
            }
            val b1 = r + 0x81;
            val c0 = str.charCodeAt(0) ?: 0
            if(str.length == 1) {
                // If a character appears in more than one cell, the later cell overwrites the
                // earlier entry.
                e.set(c0, b1 * 0x100 + trailByte)
            } else if(str.length == 2 && c0 >= 0xD800 && c0 <= 0xDBFF) {
                val c1 = str.charCodeAt(1) ?: 0
                if(c1 >= 0xDC00 && c1 <= 0xDFFF) {
                    val s1 = c0 - 0xD800;
                    val s2 = c1 - 0xDC00;
                    val codePoint = 0x10000 + (s1 * 0x400 + s2);
                    e.set(codePoint, b1 * 0x100 + trailByte)
                }
            }
            c++
        }
        r++
    }
    decodeRowsCache = d
    encodeMapCache = e
}

fun decodeGBK(buffer: ArrayBuffer): String {
    ensureTables()
    val u8 = Uint8Array(buffer)
    val out = UTSArray<String>()
    var i: Number = 0
    while(i < u8.length) {
        val b0 = u8[i] ?: 0
        if(b0 < 0x80) {
            out.push(String.fromCharCode(b0))
            i += 1
            continue
        }
        // The single byte 0x80 decodes to the euro sign, matching the special case in encodeGBK.
        if(b0 == 0x80) {
            out.push("\u20AC")
            i += 1
            continue
        }
        // Lead byte 0xFF, or a lead byte with no following byte, falls through to U+FFFD.
        if(b0 <= 0xFE && i + 1 < u8.length) {
            val b1 = u8[i + 1] ?: 0
            var str = ""
            if((b1 >= 0x40 && b1 <= 0x7E) || (b1 >= 0x80 && b1 <= 0xFE)) {
                // This is the inverse of the mapping in ensureTables. Example: 0x80 minus 0x41
                // gives 0x3F.
                val trailIndex = if(b1 < 0x7F) {
                    b1 - 0x40
                } else {
                    b1 - 0x41
                }
                val row = decodeRowsCache!![b0 - 0x81];
                if(trailIndex < row.length) {
                    str = row[trailIndex]
                }
            }
            if(str.length > 0) {
                out.push(str)
                i += 2
            } else {
                // Only the lead byte is consumed, so the next byte is checked again and may turn
                // out to be ASCII.
                out.push("\uFFFD")
                i += 1
            }
            continue
        }
        out.push("\uFFFD")
        i += 1
    }
    return out.join("")
}

fun encodeGBK(text: String): ArrayBuffer {
    ensureTables()
    // Each unit produces at most two bytes, and a surrogate pair (two units) also produces two.
    val bytes = Uint8Array(text.length * 2 + 2)
    var offset: Number = 0
    var i: Number = 0
    while(i < text.length) {
        var code = text.charCodeAt(i) ?: 0
        var step: Number = 1
        if(code >= 0xD800 && code <= 0xDBFF && i + 1 < text.length) {
            val next = text.charCodeAt(i + 1) ?: 0
            if(next >= 0xDC00 && next <= 0xDFFF) {
                val s1 = code - 0xD800;
                val s2 = next - 0xDC00;
                code = s1 * 0x400 + s2 + 0x10000
                step = 2
            }
        }
        if(code < 0x80) {
            bytes.set(offset, code)
            offset += 1
        } else if(code == 0x20AC) {
            bytes.set(offset, 0x80)
            offset += 1
        } else {
            // The lookup uses the full code point, so supplementary characters need the pair that
            // was combined above.
            val mapped = encodeMapCache!!.get(code);
            if(mapped != null) {
                bytes.set(offset, (mapped shr 8) and 0xFF)
                bytes.set(offset + 1, mapped and 0xFF)
                offset += 2
            } else {
                // A character with no mapping becomes the single byte 0x3F ('?').
                bytes.set(offset, 0x3F)
                offset += 1
            }
        }
        i += step
    }
    val trimmed = Uint8Array(offset)
    i = 0
    while(i < offset) {
        trimmed.set(i, bytes[i] ?: 0)
        i++
    }
    return trimmed.buffer!!
}

fun encodeByEncoding(text: String, encoding: String): ArrayBuffer {
    // The comparison is case-sensitive, so "GBK" encodes as UTF-8.
    if(encoding == "gbk") {
        return encodeGBK(text)
    }
    return encodeUtf8(text)
}

fun decodeByEncoding(buffer: ArrayBuffer, encoding: String): String {
    if(encoding == "gbk") {
        return decodeGBK(buffer)
    }
    return decodeUtf8(buffer)
}

/**
 * The lowercase hex digits in order, so index n holds the digit for value n.
 */
val HEX_CHARS = "0123456789abcdef";
