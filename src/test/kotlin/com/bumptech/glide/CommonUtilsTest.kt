/*
 * Checks, on the plain JVM, the CommonUtils jobs that need no Android runtime: checked and
 * rounding arithmetic, little-endian reads, byte escaping, clamps, streams, Poly1305 and GF(2^128)
 * doubling against published vectors, a freezable buffer, ranges, counter wrap, chunked maps,
 * reflection, JSON settings and TLS handshakes. Each test compares exact outputs and, for bad
 * input, the exception type.
 */
package com.bumptech.glide

import androidx.collection.ArrayMap
import androidx.collection.SimpleArrayMap
import androidx.lifecycle.ViewModel
import com.google.crypto.tink.shaded.protobuf.ByteString
import com.yandex.mobile.ads.common.AdTheme
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.lang.reflect.Proxy
import java.security.PublicKey
import java.security.cert.Certificate
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLSession
import ke.JsonConfigBuilder
import ke.JsonDefaults
import ne.TlsVersion
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class CommonUtilsTest {
    /**
     * Takes two hex digits per byte. toInt(16) followed by toByte turns values above 7F negative,
     * so "ff" gives -1, and an odd last digit is dropped.
     */
    private fun hex(s: String) = ByteArray(s.length / 2) { s.substring(2 * it, 2 * it + 2).toInt(16).toByte() }

    @Test
    fun checkedAdd2ThrowsOnOverflow() {
        assertEquals(-1, CommonUtils.checkedAdd2(2, -3))
        assertThrows(ArithmeticException::class.java) { CommonUtils.checkedAdd2(Int.MAX_VALUE, 1) }
    }

    @Test
    fun unsignedIntLittleEndian() {
        val bytes = ByteArray(6)
        // Only the low 32 bits are written, least significant byte first, into offsets 1 to 4 as
        // 04 03 02 01. Bit 32 is lost, and bytes 0 and 5 stay 0.
        CommonUtils.writeUnsignedIntLE(1, bytes, 0x1_01020304L)
        assertArrayEquals(byteArrayOf(0, 4, 3, 2, 1, 0), bytes)
        assertEquals(0x01020304L, CommonUtils.readUnsignedIntLE(1, bytes))
        // Four FF bytes read back as 4294967295 rather than -1, which is why the result is a Long.
        assertEquals(4294967295L, CommonUtils.readUnsignedIntLE(0, byteArrayOf(-1, -1, -1, -1)))
    }

    @Test
    fun log2OfPowersOfTwoOnly() {
        assertEquals(0, CommonUtils.log2(1))
        assertEquals(30, CommonUtils.log2(1 shl 30))
        // 6 is not a power of two, so it throws ArithmeticException, while 0 is an argument error.
        assertThrows(ArithmeticException::class.java) { CommonUtils.log2(6) }
        assertThrows(IllegalArgumentException::class.java) { CommonUtils.log2(0) }
    }

    @Test
    fun escapeBytes() {
        val bytes = byteArrayOf('a'.code.toByte(), 10, 34, 39, 92, 7, 0, -1, 0x7f)
        // Expected: 'a' stays as it is; 10, 34, 39, 92 and 7 take letter or backslash escapes; and
        // 0, 255 (the byte -1) and 127 become three-digit octal.
        assertEquals("a\\n\\\"\\'\\\\\\a\\000\\377\\177", CommonUtils.escapeBytes(ByteString.copyFrom(bytes)))
    }

    @Test
    fun divideCeilingRoundsTowardsPositive() {
        assertEquals(4, CommonUtils.divideCeiling(7, 2))
        // -7 / 2 is -3.5, which rounds to -3, towards positive infinity and not away from zero. -7
        // / -2 is 3.5, which gives 4.
        assertEquals(-3, CommonUtils.divideCeiling(-7, 2))
        assertEquals(4, CommonUtils.divideCeiling(-7, -2))
        assertEquals(3, CommonUtils.divideCeiling(6, 2))
        assertThrows(ArithmeticException::class.java) { CommonUtils.divideCeiling(1, 0) }
    }

    @Test
    fun unsignedShortValueWraps() {
        assertEquals(65535, CommonUtils.unsignedShortValue(-1))
        assertEquals(4464, CommonUtils.unsignedShortValue(70000))
    }

    @Test
    fun coerceInClampsAndRejectsEmptyRanges() {
        assertEquals(3, CommonUtils.coerceInInt(9, 1, 3))
        assertEquals(1L, CommonUtils.coerceInLong(-9, 1, 3))
        assertEquals(2.5f, CommonUtils.coerceInFloat(2.5f, 1f, 3f))
        // A range whose lower bound is above its upper bound is rejected for every type, instead
        // of one bound being picked.
        assertThrows(IllegalArgumentException::class.java) { CommonUtils.coerceInInt(0, 3, 1) }
        assertThrows(IllegalArgumentException::class.java) { CommonUtils.coerceInLong(0, 3, 1) }
        assertThrows(IllegalArgumentException::class.java) { CommonUtils.coerceInFloat(0f, 3f, 1f) }
    }

    @Test
    fun copyAndReadStreams() {
        val data = ByteArray(20000) { it.toByte() }
        val out = ByteArrayOutputStream()
        assertEquals(20000L, CommonUtils.copyStream(ByteArrayInputStream(data), out))
        assertArrayEquals(data, out.toByteArray())
        assertArrayEquals(data, CommonUtils.readAllBytes(ByteArrayInputStream(data)))
    }

    @Test
    fun poly1305MacOfRfc8439Vector() {
        val key = hex("85d6be7857556d337f4452fe42d506a80103808afb0db2fd4abff6af4149f51b")
        val tag = CommonUtils.poly1305Mac(key, "Cryptographic Forum Research Group".toByteArray())
        assertArrayEquals(hex("a8061dc1305136c6c22b8baf0c0127a9"), tag)
        // With no message blocks the accumulator stays 0, so the tag is the key's second half
        // alone.
        assertArrayEquals(key.copyOfRange(16, 32), CommonUtils.poly1305Mac(key, ByteArray(0)))
        assertThrows(IllegalArgumentException::class.java) { CommonUtils.poly1305Mac(ByteArray(31), ByteArray(1)) }
    }

    @Test
    fun equalsNullSafe() {
        assertTrue(CommonUtils.equalsNullSafe(null, null))
        // String(charArrayOf('a')) is a separate object from the literal, so this passes only by
        // equals and not by identity.
        assertTrue(CommonUtils.equalsNullSafe(String(charArrayOf('a')), "a"))
        assertFalse(CommonUtils.equalsNullSafe(null, "a"))
        assertFalse(CommonUtils.equalsNullSafe("a", null))
    }

    @Test
    fun bufferIsFrozenWhenHandedOut() {
        val buffer = CommonUtils.createBuffer()
        buffer.add("x")
        // buildOrEmpty hands back the same buffer but freezes it, so the add below throws.
        assertSame(buffer, CommonUtils.buildOrEmpty(buffer))
        assertEquals(listOf("x"), buffer)
        assertThrows(UnsupportedOperationException::class.java) { buffer.add("y") }
        // A second buildOrEmpty on a frozen buffer throws too, so a buffer can be handed out only
        // once.
        assertThrows(UnsupportedOperationException::class.java) { CommonUtils.buildOrEmpty(buffer) }
        assertSame(yc.SegmentBuffer.EMPTY, CommonUtils.buildOrEmpty(CommonUtils.createBuffer()))
    }

    @Test
    fun doubleInGF128GivesCmacSubkeys() {
        // RFC 4493: L = AES-128(K, 0) doubles to K1, and K1 to K2.
        val k1 = CommonUtils.doubleInGF128(hex("7df76b0c1ab899b33e42f047b91b546f"))!!
        assertArrayEquals(hex("fbeed618357133667c85e08f7236a8de"), k1)
        assertArrayEquals(hex("f7ddac306ae266ccf90bc11ee46d513b"), CommonUtils.doubleInGF128(k1))
        assertThrows(IllegalArgumentException::class.java) { CommonUtils.doubleInGF128(ByteArray(15)) }
    }

    @Test
    fun rangesAndSteps() {
        val range = CommonUtils.inclusiveRange(1, 11)
        // inclusiveRange(1, 11) ends at 10, which shows that the upper bound is left out.
        assertEquals(listOf(1, 10, 1), listOf(range.first, range.last, range.step))
        val stepped = CommonUtils.withStep(CommonUtils.inclusiveRange(1, 10), 3)
        // 1..9 stepped by 3 gives 1, 4 and 7, so last is 7.
        assertEquals(listOf(1, 7, 3), listOf(stepped.first, stepped.last, stepped.step))
        // No Int lies below Int.MIN_VALUE, so the range is empty and the shared IntRange.EMPTY
        // comes back.
        assertSame(IntRange.EMPTY, CommonUtils.inclusiveRange(5, Int.MIN_VALUE))
        assertThrows(IllegalArgumentException::class.java) { CommonUtils.withStep(range, 0) }
    }

    @Test
    fun elapsedMillisAcrossCounterWrap() {
        // The counter wraps from 0xFFFFFFF0 to 0x10, which is 32 ticks. Both expectations fit
        // first + ticks * 1,000,000 / last, rounded down: 32 ticks at 1000 give 32000, and 1 tick
        // at 3 gives 333333.
        assertEquals(100L + 32000L, CommonUtils.elapsedMillis(100, 0x10, 0xFFFFFFF0L, 1000))
        assertEquals(333333L, CommonUtils.elapsedMillis(0, 1, 0, 3))
    }

    @Test
    fun forEachChunkedSplitsAt999() {
        val map = ArrayMap<Any?, Any?>(1000)
        // Integer keys hash to their own value, and ArrayMap keeps entries ordered by hash, so the
        // index order here runs from 0 to 999.
        for (i in 0 until 1000) map.put(i, "v$i")
        val chunks = mutableListOf<List<Any?>>()
        CommonUtils.forEachChunked(map) { chunk ->
            val m = chunk as SimpleArrayMap<*, *>
            chunks.add(listOf(m.size(), m.keyAt(0), m.valueAt(0)))
        }
        // The 1000 entries split into 999 and then 1, and the second chunk starts at key 999.
        assertEquals(listOf(listOf(999, 0, "v0"), listOf(1, 999, "v999")), chunks)
        CommonUtils.forEachChunked(ArrayMap(0)) { throw AssertionError("empty map") }
    }

    @Test
    fun toSingletonList() {
        assertEquals(listOf("a"), CommonUtils.toSingletonList("a"))
    }

    class Model : ViewModel()

    class ModelWithArgument(val name: String) : ViewModel()

    @Test
    fun newInstanceOfNeedsNoArgConstructor() {
        assertTrue(CommonUtils.newInstanceOf(Model::class.java) is Model)
        val e = assertThrows(RuntimeException::class.java) { CommonUtils.newInstanceOf(ModelWithArgument::class.java) }
        /**
         * Model has a no-argument constructor and this class lacks one, so reflection's
         * NoSuchMethodException comes back as the cause of a RuntimeException.
         */
        assertTrue(e.cause is NoSuchMethodException)
    }

    @Test
    fun checkOffsetAndCount() {
        CommonUtils.checkOffsetAndCount(10, 2, 8)
        // 3 + 8 = 11 runs past size 10, and a negative offset fails even with a small count.
        assertThrows(ArrayIndexOutOfBoundsException::class.java) { CommonUtils.checkOffsetAndCount(10, 3, 8) }
        assertThrows(ArrayIndexOutOfBoundsException::class.java) { CommonUtils.checkOffsetAndCount(10, -1, 1) }
    }

    @Test
    fun adThemeConstants() {
        assertArrayEquals(arrayOf(AdTheme.LIGHT, AdTheme.DARK), AdTheme.values())
        assertSame(AdTheme.DARK, AdTheme.valueOf("DARK"))
    }

    @Test
    fun buildJsonConfigFromDefaultsAndChanges() {
        val pair = CommonUtils.buildJsonConfig { (it as JsonConfigBuilder).ignoreUnknownKeys = true }!!
        val c = pair.config
        // Only ignoreUnknownKeys changed. Every other value is JsonDefaults' own, including
        // explicitNulls true and the four-space indent.
        assertEquals(listOf(true, false, true, "    ", false, false, "type"), listOf(c.ignoreUnknownKeys,
            c.prettyPrint, c.explicitNulls, c.prettyPrintIndent, c.coerceInputValues,
            c.allowSpecialFloatingPointValues, c.classDiscriminator))
        assertSame(JsonDefaults.Default.serializersModule, pair.serializersModule)
        val tabbed = CommonUtils.buildJsonConfig {
            (it as JsonConfigBuilder).prettyPrint = true
            it.prettyPrintIndent = "\t"
        }!!
        assertEquals("\t", tabbed.config.prettyPrintIndent)
    }

    @Test
    fun buildJsonConfigIndentRules() {
        assertThrows(IllegalArgumentException::class.java) {
            CommonUtils.buildJsonConfig { (it as JsonConfigBuilder).prettyPrintIndent = "  " }
        }
        assertThrows(IllegalArgumentException::class.java) {
            // With prettyPrint on, an indent holding a letter is rejected, while the "\t" above is
            // accepted.
            CommonUtils.buildJsonConfig {
                (it as JsonConfigBuilder).prettyPrint = true
                it.prettyPrintIndent = " x"
            }
        }
    }

    private class FakeCertificate(val name: String) : Certificate("X.509") {
        override fun getEncoded() = name.toByteArray()
        override fun verify(key: PublicKey?) {}
        override fun verify(key: PublicKey?, sigProvider: String?) {}
        override fun toString() = name
        override fun getPublicKey(): PublicKey? = null
    }

    /**
     * Each SSLSession call reaches the handler by method name, and unlisted methods return null. A
     * null peer list throws SSLPeerUnverifiedException, as an unverified session does.
     */
    private fun session(suite: String?, protocol: String?, peers: Array<Certificate>?, locals: Array<Certificate>?) =
        Proxy.newProxyInstance(javaClass.classLoader, arrayOf(SSLSession::class.java)) { _, method, _ ->
            when (method.name) {
                "getCipherSuite" -> suite
                "getProtocol" -> protocol
                "getPeerCertificates" -> peers ?: throw SSLPeerUnverifiedException("unverified")
                "getLocalCertificates" -> locals
                else -> null
            }
        } as SSLSession

    @Test
    fun handshakeFromSession() {
        val peer = FakeCertificate("peer")
        val local = FakeCertificate("local")
        val h = CommonUtils.handshakeFromSession(session("TLS_AES_128_GCM_SHA256", "TLSv1.3", arrayOf(peer), arrayOf(local)))!!
        assertEquals(TlsVersion.TLS_1_3, h.tlsVersion)
        assertEquals("TLS_AES_128_GCM_SHA256", h.cipherSuite.javaName)
        assertEquals(listOf(local), h.localCertificates)
        assertEquals(listOf(peer), h.peerCertificates)
        // With no peer certificates the session throws, yet the handshake is still built and
        // reports an empty list. Null local certificates also become an empty list.
        val unverified = CommonUtils.handshakeFromSession(session("TLS_RSA_WITH_AES_128_CBC_SHA", "TLSv1", null, null))!!
        assertEquals(TlsVersion.TLS_1_0, unverified.tlsVersion)
        assertEquals(emptyList<Certificate>(), unverified.peerCertificates + unverified.localCertificates)
    }

    @Test
    fun handshakeFromSessionRejectsNoHandshake() {
        assertThrows(NullPointerException::class.java) { CommonUtils.handshakeFromSession(session(null, "TLSv1.2", null, null)) }
        assertThrows(IllegalStateException::class.java) {
            // This suite name means that no suite was negotiated, so it counts as no handshake and
            // raises IllegalStateException; the protocol "NONE" below does the same.
            CommonUtils.handshakeFromSession(session("SSL_NULL_WITH_NULL_NULL", "TLSv1.2", null, null))
        }
        assertThrows(IllegalStateException::class.java) {
            CommonUtils.handshakeFromSession(session("TLS_AES_128_GCM_SHA256", "NONE", null, null))
        }
        assertThrows(IllegalArgumentException::class.java) {
            // An unknown protocol name is an argument error, not a state error.
            CommonUtils.handshakeFromSession(session("TLS_AES_128_GCM_SHA256", "TLSv9", null, null))
        }
    }
}
