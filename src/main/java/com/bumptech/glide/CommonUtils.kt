/*
 * Collects unrelated static helpers in the companion of an abstract class: overflow-checked and
 * rounding integer math, clamping and range building, little-endian byte packing, a Poly1305 MAC
 * and GF(2^128) doubling, stream copying, byte escaping, JSON config validation, TLS session
 * conversion, and Android intents, themes and keystore keys. The helpers stand alone except that
 * poly1305Mac packs and unpacks words through readUnsignedIntLE and writeUnsignedIntLE, and
 * readAllBytes delegates to copyStream. Several validators report bad input through Preconditions,
 * NullChecks or StateChecks and follow that call with a null or 0 return. The class itself adds
 * no-op connection callbacks and a client factory whose default throws.
 */
package com.bumptech.glide

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Log
import android.util.TypedValue
import android.view.View
import androidx.biometric.internal.ui.FingerprintDialogActivity
import androidx.collection.ArrayMap
import androidx.collection.SimpleArrayMap
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModel
import com.google.crypto.tink.shaded.protobuf.ByteString
import df.NullChecks
import df.Preconditions
import df.StateChecks
import i2.TimedSource
import j2.SourceStats
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.math.RoundingMode
import java.security.InvalidAlgorithmParameterException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.cert.Certificate
import java.util.Arrays
import java.util.Collections
import java.util.Objects
import javax.crypto.KeyGenerator
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLSession
import ke.JsonConfig
import ke.JsonConfigBuilder
import ke.JsonConfigPair
import ke.JsonDefaults
import kotlin.math.min
import l1.TimeUtils
import md.Assertions
import ne.CipherSuite
import ne.Handshake
import ne.TlsVersion
import o0.ClientCallbacks
import yc.SegmentBuffer
import a8.ConnectionListener
import b8.ClientConnection
import b8.ClientSettings
import z7.ConnectionCallbacks
import z7.ConnectionFailedListener
import ve.TlsVersionMapper
import oe.CertificateMapper

/**
 * Subclasses supply isInitialized and findViewById and must override buildClient, since its
 * default throws; both connection callbacks do nothing here.
 */
abstract class CommonUtils : ClientCallbacks {
    companion object {
        /**
         * Adds in Long, where two Ints can't overflow, then checks that the narrowed value
         * round-trips. Example: Int.MAX_VALUE + 1 gives 2147483648L, which narrows to -2147483648,
         * so the comparison fails and it throws.
         */
        @JvmStatic
        fun checkedAdd2(a: Int, b: Int): Int {
            val result = a.toLong() + b.toLong()
            val intResult = result.toInt()
            if (result == intResult.toLong()) {
                return intResult
            } else {
                throw ArithmeticException("overflow: checkedAdd($a, $b)")
            }
        }

        /**
         * Resolves attr in the activity theme with references followed, then treats the resolved
         * data as a style resource and reads attr from it as a color, falling back to 0 when
         * absent. The TypedArray is recycled before returning because it is pooled and must not be
         * used afterwards.
         */
        @JvmStatic
        fun resolveThemeColor(activity: FingerprintDialogActivity, attr: Int): Int {
            val typedValue = TypedValue()
            activity.theme.resolveAttribute(attr, typedValue, true)

            val themeArray = activity.obtainStyledAttributes(typedValue.data, intArrayOf(attr))
            val color = themeArray.getColor(0, 0)
            themeArray.recycle()
            return color
        }

        @JvmStatic
        fun writeUnsignedIntLE(offset: Int, bytes: ByteArray, value: Long) {
            // Only the low 32 bits of value are written, least significant byte first. 0x01020304
            // becomes 04 03 02 01. bytes needs room at offset through offset + 3.
            var remaining = value
            for (index in 0..3) {
                // Masking with 0xFF before toByte keeps exactly one byte; values 128 to 255 become
                // negative bytes with the same bits.
                bytes[index + offset] = (0xFFL and remaining).toByte()
                remaining = remaining shr 8
            }
        }

        /**
         * Starts a builder from JsonDefaults.Default, so configure only has to change what
         * differs, then validates the indent before building. configure receives the builder typed
         * as Any?, so it must cast it.
         */
        @JvmStatic
        fun buildJsonConfig(configure: (Any?) -> Unit): JsonConfigPair? {
            val default = JsonDefaults.Default
            val builder = JsonConfigBuilder()

            val r = default.configuration
            builder.explicitNulls = r.explicitNulls
            builder.ignoreUnknownKeys = r.ignoreUnknownKeys
            builder.prettyPrint = r.prettyPrint
            builder.prettyPrintIndent = r.prettyPrintIndent
            builder.coerceInputValues = r.coerceInputValues
            builder.classDiscriminator = r.classDiscriminator
            builder.allowSpecialFloatingPointValues = r.allowSpecialFloatingPointValues
            builder.serializersModule = default.serializersModule

            // configure runs after the defaults are copied, so anything it sets overrides them.
            configure.invoke(builder)

            val indent = builder.prettyPrintIndent
            // A changed indent is rejected when pretty printing is off, because it would never be
            // used; with pretty printing on, any indent other than four spaces may hold only
            // space, tab, CR or LF, so a tab passes and a dash is rejected.
            if (!builder.prettyPrint) {
                if (indent != "    ") {
                    Preconditions.failArgument("Indent should not be specified when default printing mode is used")
                    return null
                }
            } else if (indent != "    ") {
                val allWs = indent.all { ch ->
                    ch == ' ' || ch == '\t' || ch == '\r' || ch == '\n'
                }
                if (!allWs) {
                    Preconditions.failRequirement("Only whitespace, tab, newline and carriage return are allowed as pretty print symbols. Had $indent")
                    return null
                }
            }

            val jsonConfig = JsonConfig(
                builder.ignoreUnknownKeys,
                builder.prettyPrint,
                builder.explicitNulls,
                builder.prettyPrintIndent,
                builder.coerceInputValues,
                builder.allowSpecialFloatingPointValues,
                builder.classDiscriminator
            )
            // Objects.requireNonNull throws NullPointerException if configure cleared
            // serializersModule.
            return JsonConfigPair(jsonConfig, Objects.requireNonNull(builder.serializersModule))
        }

        /**
         * mode is fixed at UNNECESSARY, so only the first branch runs: it passes whether i is a
         * power of two to Assertions.checkRoundingUnnecessary and returns the index of the highest
         * set bit. Example: i = 8 has 28 leading zeros, giving 31 - 28 = 3.
         */
        @JvmStatic
        fun log2(i: Int): Int {
            val mode = RoundingMode.UNNECESSARY
            // Zero and negatives have no base-2 log; they are reported and yield 0.
            if (i <= 0) {
                Preconditions.failArgument("x ($i) must be > 0")
                return 0
            }

            when (mode) {
                RoundingMode.UNNECESSARY -> {
                    val isPositive = i > 0
                    val isPowerOfTwo = (i and (i - 1)) == 0
                    Assertions.checkRoundingUnnecessary(isPositive and isPowerOfTwo)
                    return 31 - Integer.numberOfLeadingZeros(i)
                }
                RoundingMode.DOWN, RoundingMode.FLOOR -> {
                    return 31 - Integer.numberOfLeadingZeros(i)
                }
                RoundingMode.UP, RoundingMode.CEILING -> {
                    // Ceiling uses i - 1 so exact powers don't round up: i = 5 gives 32 -
                    // numberOfLeadingZeros(4) = 32 - 29 = 3, while i = 4 gives 32 - 30 = 2.
                    return 32 - Integer.numberOfLeadingZeros(i - 1)
                }
                RoundingMode.HALF_DOWN, RoundingMode.HALF_UP, RoundingMode.HALF_EVEN -> {
                    val leadingZeros = Integer.numberOfLeadingZeros(i)
                    val threshold = -1257966797 ushr leadingZeros
                    // (threshold - i) ushr 31 is 1 when i exceeds threshold and 0 otherwise,
                    // adding one to the floor result.
                    return 31 - leadingZeros + ((threshold - i) ushr 31)
                }
                else -> throw AssertionError()
            }
        }

        /**
         * Produces a C-style escaped string: named escapes for quotes, backslash and the listed
         * control characters, printable ASCII 32 to 126 as itself, and every other byte as a
         * backslash plus three octal digits.
         */
        @JvmStatic
        fun escapeBytes(bytes: ByteString): String {
            val sb = StringBuilder(bytes.size())
            for (i in 0 until bytes.size()) {
                // toInt sign-extends, so bytes 0x80 to 0xFF arrive as -128 to -1; they fall to the
                // octal branch, whose masks keep only the low eight bits.
                val byteVal = bytes.byteAt(i).toInt()
                when (byteVal) {
                    34 -> sb.append("\\\"") // '"' -> "\\\""
                    39 -> sb.append("\\\'") // '\'' -> "\\\'"
                    92 -> sb.append("\\\\") // '\\' -> "\\\\"
                    7 -> sb.append("\\a")   // '\u0007' -> "\\a"
                    8 -> sb.append("\\b")   // '\b' -> "\\b"
                    12 -> sb.append("\\f")  // '\f' -> "\\f"
                    10 -> sb.append("\\n")  // '\n' -> "\\n"
                    13 -> sb.append("\\r")  // '\r' -> "\\r"
                    9 -> sb.append("\\t")   // '\t' -> "\\t"
                    11 -> sb.append("\\v")  // '\u000b' -> "\\v"
                    else -> {
                        if (byteVal >= 32 && byteVal <= 126) {
                            sb.append(byteVal.toChar())
                        } else {
                            sb.append('\\')
                            // Digits come from bits 7-6, 5-3 and 2-0 plus 48, the code of '0'.
                            // Example: byte 200 (0xC8) gives 3, 1, 0, so backslash 310; byte 0xFF
                            // gives backslash 377.
                            sb.append((((byteVal ushr 6) and 3) + 48).toChar())
                            sb.append((((byteVal ushr 3) and 7) + 48).toChar())
                            sb.append(((byteVal and 7) + 48).toChar())
                        }
                    }
                }
            }

            return sb.toString()
        }

        /**
         * mode is fixed at CEILING, so the result is a / b rounded toward positive infinity.
         * Truncating division is corrected only when a remainder is left and the true quotient is
         * positive.
         */
        @JvmStatic
        fun divideCeiling(a: Int, b: Int): Int {
            val mode = RoundingMode.CEILING
            if (b == 0) {
                throw ArithmeticException("/ by zero")
            }
            val div = a / b
            val rem = a - b * div
            if (rem == 0) {
                return div
            }
            // signum is 1 when a and b share a sign and -1 otherwise, since the xor's sign bit
            // shifted right by 31 gives 0 or -1. Example: 7 / 2 gives div 3, rem 1, signum 1, so
            // 4; -7 / 2 gives div -3, rem -1, signum -1, so it stays -3.
            val signum = 1 or ((a xor b) shr 31)
            val increment = when (mode) {
                RoundingMode.UNNECESSARY -> {
                    Assertions.checkRoundingUnnecessary(rem == 0)
                    false
                }
                RoundingMode.DOWN -> false
                RoundingMode.UP -> true
                RoundingMode.CEILING -> signum > 0
                RoundingMode.FLOOR -> signum < 0
                RoundingMode.HALF_DOWN, RoundingMode.HALF_UP, RoundingMode.HALF_EVEN -> {
                    val absRem = Math.abs(rem)
                    val cmpRemToHalfDivisor = absRem - (Math.abs(b) - absRem)
                    if (cmpRemToHalfDivisor == 0) {
                        false
                    } else {
                        cmpRemToHalfDivisor > 0
                    }
                }
                else -> throw AssertionError()
            }
            return if (increment) div + signum else div
        }

        /**
         * Reduces into 0..65535; Kotlin's % keeps the dividend's sign, so negative remainders are
         * shifted up. Example: -1 stays -1 after %, then becomes 65535; 70000 gives 4464.
         */
        @JvmStatic
        fun unsignedShortValue(value: Int): Int {
            val intValue = value % 65536
            return if (intValue >= 0) intValue else intValue + 65536
        }

        /**
         * Bounds are inclusive; equal bounds return that bound for any value, and crossed bounds
         * throw instead of picking one.
         */
        @JvmStatic
        fun coerceInInt(value: Int, minimumValue: Int, maximumValue: Int): Int {
            if (minimumValue > maximumValue) {
                throw IllegalArgumentException("Cannot coerce value to an empty range: maximum $maximumValue is less than minimum $minimumValue.")
            }

            return when {
                value < minimumValue -> minimumValue
                value > maximumValue -> maximumValue
                else -> value
            }
        }

        /**
         * Copies in 8192-byte chunks until read returns -1 and returns the byte total; a read of 0
         * just loops again. Neither stream is closed or flushed here.
         */
        @JvmStatic
        fun copyStream(input: InputStream, output: OutputStream): Long {
            val buffer = ByteArray(8192)
            var count = 0L
            var bytesRead = input.read(buffer)

            while (bytesRead >= 0) {
                output.write(buffer, 0, bytesRead)
                count += bytesRead
                bytesRead = input.read(buffer)
            }
            return count
        }

        /**
         * A null context or package manager gives false instead of throwing.
         */
        @JvmStatic
        fun hasFingerprintFeature(context: Context?): Boolean {
            return context != null && context.packageManager != null &&
                    context.packageManager.hasSystemFeature("android.hardware.fingerprint")
        }

        /**
         * Computes the 16-byte Poly1305 tag: key bytes 0 to 15 give r, bytes 16 to 31 give s, and
         * the accumulator h is held as five 26-bit limbs in Longs so products and sums fit. Each
         * 16-byte block is added to h and multiplied by r modulo 2^130 - 5; at the end h is fully
         * reduced and s is added modulo 2^128.
         */
        @JvmStatic
        fun poly1305Mac(key: ByteArray, message: ByteArray): ByteArray? {
            if (key.size != 32) {
                Preconditions.failArgument("The key length in bytes must be 32.")
                return null
            }

            // Masking and scaling
            val r0 = (readUnsignedIntLE(0, key) and 67108863)
            // Each read overlaps the previous one, so shifting right by 2, 4, 6 and 8 bits lines
            // up the next 26-bit limb; the masks also clear the bits that Poly1305 key clamping
            // requires.
            val r1 = ((readUnsignedIntLE(3, key) shr 2) and 67108611)
            val r2 = ((readUnsignedIntLE(6, key) shr 4) and 67092735)
            val r3 = ((readUnsignedIntLE(9, key) shr 6) and 66076671)
            val r4 = ((readUnsignedIntLE(12, key) shr 8) and 1048575)

            // Since 2^130 is congruent to 5 modulo 2^130 - 5, product terms past 2^130 fold back
            // multiplied by 5; precomputing 5 * r saves doing it for every block.
            val s1 = 5 * r1
            val s2 = 5 * r2
            val s3 = 5 * r3
            val s4 = 5 * r4

            var h0 = 0L
            var h1 = 0L
            var h2 = 0L
            var h3 = 0L
            var h4 = 0L

            var pos = 0
            val block = ByteArray(17)

            // With an empty message the loop never runs, h stays 0 and the tag equals key bytes 16
            // to 31.
            while (pos < message.size) {
                val left16bytes = min(16, message.size - pos)
                System.arraycopy(message, pos, block, 0, left16bytes)
                // A 1 byte goes just past the message bytes and the rest is zeroed, so a 3-byte
                // final block becomes those 3 bytes, 0x01, then 13 zeros; a full block gets its 1
                // in block[16].
                block[left16bytes] = 1.toByte()
                if (left16bytes != 16) {
                    Arrays.fill(block, left16bytes + 1, 17, 0.toByte())
                }

                h0 += (readUnsignedIntLE(0, block) and 67108863)
                h1 += ((readUnsignedIntLE(3, block) shr 2) and 67108863)
                h2 += ((readUnsignedIntLE(6, block) shr 4) and 67108863)
                h3 += ((readUnsignedIntLE(9, block) shr 6) and 67108863)
                // The top limb takes block[16] at bit 24, adding the 2^128 marker for full blocks.
                h4 += (((readUnsignedIntLE(12, block) shr 8) or (block[16].toLong() shl 24)) and 67108863)

                val p0 = h0 * r0 + h1 * s4 + h2 * s3 + h3 * s2 + h4 * s1
                val p1 = h0 * r1 + h1 * r0 + h2 * s4 + h3 * s3 + h4 * s2
                val p2 = h0 * r2 + h1 * r1 + h2 * r0 + h3 * s4 + h4 * s3
                val p3 = h0 * r3 + h1 * r2 + h2 * r1 + h3 * r0 + h4 * s4
                val p4 = h0 * r4 + h1 * r3 + h2 * r2 + h3 * r1 + h4 * r0

                // Carries move each limb's excess above 26 bits into the next limb; the carry out
                // of h4 wraps into h0 times 5, and one more step brings h0 back below 2^26.
                var c = p0 shr 26
                h0 = p0 and 67108863
                var t = p1 + c
                c = t shr 26
                h1 = t and 67108863
                t = p2 + c
                c = t shr 26
                h2 = t and 67108863
                t = p3 + c
                c = t shr 26
                h3 = t and 67108863
                t = p4 + c
                c = t shr 26
                h4 = t and 67108863
                h0 += c * 5
                c = h0 shr 26
                h0 = h0 and 67108863
                h1 += c

                pos += 16
            }

            // After the loop h is carried once more so every limb fits in 26 bits, though the
            // value may still be at or above 2^130 - 5.
            var c = h1 shr 26
            h1 = h1 and 67108863
            h2 += c
            c = h2 shr 26
            h2 = h2 and 67108863
            h3 += c
            c = h3 shr 26
            h3 = h3 and 67108863
            h4 += c
            c = h4 shr 26
            h4 = h4 and 67108863
            h0 += c * 5
            c = h0 shr 26
            h0 = h0 and 67108863
            h1 += c

            // g = h + 5 - 2^130, computed limb by limb; the 1 shl 26 taken from the top limb is
            // the 2^130 term.
            var g0 = h0 + 5
            c = g0 shr 26
            g0 = g0 and 67108863
            var g1 = h1 + c
            c = g1 shr 26
            g1 = g1 and 67108863
            var g2 = h2 + c
            c = g2 shr 26
            g2 = g2 and 67108863
            var g3 = h3 + c
            c = g3 shr 26
            g3 = g3 and 67108863
            var g4 = h4 + c - (1L shl 26)

            // g4 is negative when h + 5 is below 2^130; its sign spread over all 64 bits keeps h,
            // otherwise g is taken.
            val mask = g4 shr 63
            val nMask = (mask.inv())
            h0 = (h0 and mask) or (g0 and nMask)
            h1 = (h1 and mask) or (g1 and nMask)
            h2 = (h2 and mask) or (g2 and nMask)
            h3 = (h3 and mask) or (g3 and nMask)
            h4 = (h4 and mask) or (g4 and nMask)

            // The limbs are repacked into four 32-bit words, and s is added with carries between
            // words; the carry out of the last word is dropped, which gives addition modulo 2^128.
            var f0 = (((h0) or (h1 shl 26)) and 0xffffffffL) + readUnsignedIntLE(16, key)
            c = f0 shr 32
            var f1 = (((h1 shr 6) or (h2 shl 20)) and 0xffffffffL) + readUnsignedIntLE(20, key) + c
            c = f1 shr 32
            var f2 = (((h2 shr 12) or (h3 shl 14)) and 0xffffffffL) + readUnsignedIntLE(24, key) + c
            c = f2 shr 32
            val f3 = (((h3 shr 18) or (h4 shl 8)) and 0xffffffffL) + readUnsignedIntLE(28, key) + c

            val mac = ByteArray(16)
            writeUnsignedIntLE(0, mac, f0 and 0xffffffffL)
            writeUnsignedIntLE(4, mac, f1 and 0xffffffffL)
            writeUnsignedIntLE(8, mac, f2 and 0xffffffffL)
            writeUnsignedIntLE(12, mac, f3 and 0xffffffffL)

            return mac
        }

        /**
         * Assembles bytes offset to offset + 3 least significant first, masking each with 0xFF so
         * sign extension can't leak into higher bits, then widens to a non-negative Long. Example:
         * 04 03 02 01 gives 0x01020304; FF FF FF FF gives 4294967295, not -1.
         */
        @JvmStatic
        fun readUnsignedIntLE(offset: Int, bytes: ByteArray): Long {
            val twoBytes: Int = (bytes[offset].toInt() and 0xFF) or ((bytes[offset + 1].toInt() and 0xFF) shl 8)
            val threeBytes: Int = twoBytes or ((bytes[offset + 2].toInt() and 0xFF) shl 16)
            val fourBytes: Int = threeBytes or ((bytes[offset + 3].toInt() and 0xFF) shl 24)
            return fourBytes.toLong() and 0xFFFFFFFFL
        }

        /**
         * True when both are the same reference, including both null, or when a is non-null and a
         * == b; a null a with a non-null b gives false.
         */
        @JvmStatic
        fun equalsNullSafe(a: Any?, b: Any?): Boolean {
            return a === b || (a != null && (a === b || a == b))
        }

        /**
         * content: and file: URIs pass through; anything else is treated as a filesystem path and
         * exposed through FileProvider, whose authority must match a provider declared with this
         * package-name prefix. Any exception, such as no activity handling the type, is logged and
         * turned into false.
         */
        @JvmStatic
        fun openFileWithIntent(
            activity: Activity,
            path: String,
            mimeType: String
        ): Boolean {
            val uri = Uri.parse(path)
            val intent = Intent(Intent.ACTION_VIEW)
            try {
                val directUri: Uri = if (uri.scheme == "content" || uri.scheme == "file") {
                    uri
                } else {
                    val file = File(path)
                    FileProvider.getUriForFile(
                        activity,
                        "${activity.packageName}.com.bbflight.background_downloader.fileprovider",
                        file
                    )
                }

                intent.setDataAndType(directUri, mimeType)
                // The grant flags let the receiving app read and write this URI; NEW_TASK starts
                // it in its own task.
                intent.addFlags(
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                            Intent.FLAG_ACTIVITY_NEW_TASK
                )
                activity.startActivity(intent)
                return true
            } catch (e: Exception) {
                Log.i("BackgroundDownloader", "Failed to open file $path: $e")
                return false
            }
        }

        /**
         * Converts an SSLSession into a Handshake, rejecting sessions with no negotiated cipher
         * suite or protocol; each rejection is reported and yields null.
         */
        @JvmStatic
        fun handshakeFromSession(session: SSLSession): Handshake? {
            val cipherSuiteString = session.cipherSuite

            if (cipherSuiteString == null) {
                NullChecks.failNull("cipherSuite == null")
                return null
            }

            // These names mean no cipher suite was negotiated, so there is nothing to convert.
            if (cipherSuiteString == "TLS_NULL_WITH_NULL_NULL" || cipherSuiteString == "SSL_NULL_WITH_NULL_NULL") {
                StateChecks.failState("cipherSuite == $cipherSuiteString")
                return null
            }

            val cipherSuite = CipherSuite.Companion.fromJavaName(cipherSuiteString)
            val protocolString = session.protocol

            if (protocolString == null) {
                NullChecks.failNull("tlsVersion == null")
                return null
            }

            if ("NONE" == protocolString) {
                StateChecks.failState("tlsVersion == NONE")
                return null
            }

            val tlsVersion: TlsVersion = TlsVersionMapper.fromProtocol(protocolString)

            // getPeerCertificates throws SSLPeerUnverifiedException when the peer wasn't
            // authenticated; that case and a null array both become an empty list.
            val peerCertificates: List<Certificate> = try {
                session.peerCertificates?.let { CertificateMapper.immutableListOf(*it) } ?: emptyList()
            } catch (e: SSLPeerUnverifiedException) {
                emptyList()
            }

            val localCertificates: List<Certificate> =
                session.localCertificates?.let { CertificateMapper.immutableListOf(*it) } ?: emptyList()

            // Peer certificates go in as a lambda returning the list captured above, so the
            // session isn't read again.
            return Handshake(
                tlsVersion,
                cipherSuite,
                localCertificates,
                { peerCertificates }
            )
        }

        /**
         * Marks buffer read-only and returns it, or the shared SegmentBuffer.EMPTY when it holds
         * nothing; the passed buffer is marked read-only in both cases.
         */
        @JvmStatic
        fun buildOrEmpty(buffer: SegmentBuffer): SegmentBuffer {
            buffer.checkIsMutable()
            buffer.isReadOnly = true
            return if (buffer.length > 0) buffer else SegmentBuffer.EMPTY
        }

        /**
         * Multiplies a 16-byte block by x in GF(2^128) with byte 0 most significant: the block
         * shifts left one bit across byte boundaries, and if the bit shifted out was set, the last
         * byte is xored with 0x87. Example: 80 00 .. 00 becomes 00 .. 00 87; 00 .. 01 becomes 00
         * .. 02.
         */
        @JvmStatic
        fun doubleInGF128(input: ByteArray): ByteArray? {
            if (input.size != 16) {
                Preconditions.failArgument("value must be a block.")
                return null
            }

            val ret = ByteArray(16)
            // Left shift by one
            for (i in 0 until 16) {
                ret[i] = ((input[i].toInt() shl 1) and 0xFE).toByte()
                if (i < 15) {
                    // The next byte's top bit moves into this byte's low bit; byte 15 has no next
                    // byte, so its low bit stays 0 before reduction.
                    ret[i] = (ret[i].toInt() or ((input[i + 1].toInt() shr 7) and 0x1)).toByte()
                }
            }
            // Reduce by the field polynomial when the top bit was set
            ret[15] = (ret[15].toInt() xor (0x87 and (input[0].toInt() shr 7) and 0xFF)).toByte()
            return ret
        }

        /**
         * Same rules as coerceInInt for Long: inclusive bounds, and crossed bounds throw.
         */
        @JvmStatic
        fun coerceInLong(value: Long, minimumValue: Long, maximumValue: Long): Long {
            if (minimumValue > maximumValue) {
                throw IllegalArgumentException(
                    "Cannot coerce value to an empty range: maximum $maximumValue is less than minimum $minimumValue."
                )
            }

            return when {
                value < minimumValue -> minimumValue
                value > maximumValue -> maximumValue
                else -> value
            }
        }

        /**
         * A zero or negative step throws. Example: 1..10 with step 3 yields 1, 4, 7, 10; with step
         * 4, fromClosedRange trims the last element to 9, giving 1, 5, 9.
         */
        @JvmStatic
        fun withStep(range: IntRange, step: Int): IntProgression {
            if (step <= 0) throw IllegalArgumentException("Step must be positive, was: $step.")
            // The new step keeps the direction of the original range. Only its size comes from step.
            return IntProgression.fromClosedRange(range.first, range.last, if (range.step > 0) step else -step)
        }

        @JvmStatic
        fun coerceInFloat(value: Float, minimumValue: Float, maximumValue: Float): Float {
            if (minimumValue > maximumValue) {
                throw IllegalArgumentException("Cannot coerce value to an empty range: maximum $maximumValue is less than minimum $minimumValue.")
            }

            // A NaN value fails both comparisons, so it is returned unchanged.
            return when {
                value < minimumValue -> minimumValue
                value > maximumValue -> maximumValue
                else -> value
            }
        }

        /**
         * Builds the range from start up to but excluding end: (2, 5) gives 2..4, and start >= end
         * gives an empty range.
         */
        @JvmStatic
        fun inclusiveRange(start: Int, end: Int): IntRange {
            // end - 1 would wrap to Int.MAX_VALUE when end is Int.MIN_VALUE, so that end returns
            // EMPTY instead.
            return if (end <= Int.MIN_VALUE) {
                IntRange.EMPTY // Empty range
            } else {
                IntRange(start, end - 1)
            }
        }

        /**
         * The difference is masked to 32 bits, so a counter that wrapped still yields a small
         * positive gap: earlier 0xFFFFFFF0 and later 0x10 give 0x20 = 32. That gap, 1000000 and
         * scale go to TimeUtils.scaleLargeValue rounding down, and the result is added to base.
         */
        @JvmStatic
        fun elapsedMillis(base: Long, later: Long, earlier: Long, scale: Int): Long {
            val elapsedMicros = ((later - earlier) and 0xFFFFFFFFL)
            return base + TimeUtils.scaleLargeValue(
                elapsedMicros,
                1000000L,
                scale,
                RoundingMode.DOWN
            )
        }


        /**
         * Hands entries to consumer in batches of at most 999, in map order. The same builder map
         * is passed every time and cleared right after the call, so consumer must copy whatever it
         * keeps. Example: 2000 entries give batches of 999, 999 and 2; an empty map never calls
         * consumer.
         */
        @JvmStatic
        fun forEachChunked(map: ArrayMap<Any?, Any?>, consumer: (Any?) -> Unit) {
            val chunkSize = 999
            val builder: SimpleArrayMap<Any?, Any?> = ArrayMap(chunkSize)
            var count = 0

            for (i in 0 until map.size) {
                builder.put(map.keyAt(i), map.valueAt(i))
                count++

                if (count == chunkSize) {
                    consumer.invoke(builder)
                    builder.clear()
                    count = 0
                }
            }

            if (count > 0) {
                consumer.invoke(builder)
            }
        }

        /**
         * Returns an immutable one-element list; null is accepted as the element.
         */
        @JvmStatic
        fun toSingletonList(element: Any?): List<Any?> {
            return Collections.singletonList(element)
        }

        /**
         * available() is only an estimate, so it just sizes the first buffer, at least 8192 bytes,
         * and the output still grows as needed. The stream is read to its end but not closed.
         */
        @JvmStatic
        @Throws(IOException::class)
        fun readAllBytes(input: InputStream): ByteArray {
            val output = ByteArrayOutputStream(Math.max(8192, input.available()))
            copyStream(input, output)
            return output.toByteArray()
        }

        /**
         * Calls the class's no-argument constructor reflectively. The three reflective failures
         * caught here are reported through Preconditions.failWithCause, then null is returned; a
         * class that isn't a ViewModel throws ClassCastException at the cast, which isn't caught.
         */
        @JvmStatic
        fun newInstanceOf(modelClass: Class<*>): ViewModel? {
            try {
                return modelClass.getDeclaredConstructor().newInstance() as ViewModel
            } catch (e: NoSuchMethodException) {
                Preconditions.failWithCause("Cannot create an instance of $modelClass", e)
            } catch (e: InstantiationException) {
                Preconditions.failWithCause("Cannot create an instance of $modelClass", e)
            } catch (e: IllegalAccessException) {
                Preconditions.failWithCause("Cannot create an instance of $modelClass", e)
            }
            return null
        }

        /**
         * Reads the clock once so every isExcluded check uses the same moment, then counts how
         * many of the source's entries are excluded at that time.
         */
        @JvmStatic
        fun computeStats(source: TimedSource): SourceStats {
            val now = SystemClock.elapsedRealtime()
            val total = source.length()

            var completed = 0
            for (i in 0 until total) {
                if (source.isExcluded(i, now)) completed += 1
            }

            return SourceStats(1, 0, total, completed)
        }

        @JvmStatic
        fun createBuffer(): SegmentBuffer {
            return SegmentBuffer(10)
        }

        /**
         * Creates a 256-bit AES key inside AndroidKeyStore under alias, usable only to encrypt and
         * decrypt in GCM mode without padding. The key isn't returned; later code fetches it from
         * the keystore by alias.
         */
        @JvmStatic
        @Throws(
            InvalidAlgorithmParameterException::class,
            NoSuchAlgorithmException::class,
            NoSuchProviderException::class
        )
        fun createAesGcmKey(alias: String) {
            // Define the parameters for the key
            val keySpec = KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setKeySize(256)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build()

            // Generate the key using the AndroidKeyStore provider
            val keyGenerator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES,
                "AndroidKeyStore"
            )
            // init must precede generateKey; the spec fixes the key's allowed uses, which the
            // keystore enforces afterwards.
            keyGenerator.init(keySpec)
            keyGenerator.generateKey()
        }

        /**
         * Or-ing offset and byteCount sets the sign bit if either is negative, so one test covers
         * both, and comparing size - offset with byteCount avoids the overflow offset + byteCount
         * could cause. Example: size 10, offset 8, byteCount 3 throws since 2 < 3; byteCount 2
         * passes.
         */
        @JvmStatic
        fun checkOffsetAndCount(size: Long, offset: Long, byteCount: Long) {
            if ((offset or byteCount) < 0 || offset > size || size - offset < byteCount) {
                throw ArrayIndexOutOfBoundsException(
                    "size=" + size + " offset=" + offset + " byteCount=" + byteCount
                )
            }
        }
    }

    abstract val isInitialized: Boolean

    abstract fun findViewById(id: Int): View?

    override fun onConnected() {
        // No-op
    }

    /**
     * Suspension is ignored like onConnected; subclasses override to react.
     */
    override fun onConnectionSuspended() {
        // No-op
    }

    /**
     * Forwards to buildClient after casting both callback objects to ConnectionListener; an
     * argument that doesn't implement it throws ClassCastException here, before buildClient runs.
     */
    open fun buildClientFromOptions(
        context: Context,
        looper: Looper,
        clientSettings: ClientSettings,
        options: Any?,
        callbacks: ConnectionCallbacks,
        failedListener: ConnectionFailedListener
    ): ClientConnection {
        return buildClient(
            context,
            looper,
            clientSettings,
            options,
            callbacks as ConnectionListener,
            failedListener as ConnectionListener
        )
    }

    /**
     * The default throws, so any subclass whose clients are built through buildClientFromOptions
     * must override this.
     */
    open fun buildClient(
        context: Context,
        looper: Looper,
        clientSettings: ClientSettings,
        options: Any?,
        callbacks: ConnectionListener,
        failedListener: ConnectionListener
    ): ClientConnection {
        throw UnsupportedOperationException("buildClient must be implemented")
    }
}
