/*
 * Prints what a sample of CommonUtils jobs return for fixed inputs: integer helpers, byte
 * escaping, a Poly1305 tag, a stepped range and a JSON configuration built from defaults. The !!
 * unwraps results whose type is nullable, so a null result would throw NullPointerException here.
 */
package example

import com.bumptech.glide.CommonUtils
import com.google.crypto.tink.shaded.protobuf.ByteString
import com.yandex.mobile.ads.common.AdTheme
import ke.JsonConfigBuilder

/** A short tour of CommonUtils: each line prints what one job returns for the input shown. */
fun main() {
    println("checkedAdd2(40, 2) = ${CommonUtils.checkedAdd2(40, 2)}")
    println("log2(1024) = ${CommonUtils.log2(1024)}")
    println("divideCeiling(7, 2) = ${CommonUtils.divideCeiling(7, 2)}")
    println("unsignedShortValue(-1) = ${CommonUtils.unsignedShortValue(-1)}")
    println("escapeBytes(\"tab\\t\", 0xFF) = ${CommonUtils.escapeBytes(ByteString.copyFrom(byteArrayOf(116, 97, 98, 9, -1)))}")
    val key = ByteArray(32) { it.toByte() }
    val tag = CommonUtils.poly1305Mac(key, "hello".toByteArray())!!
    println("poly1305Mac(0..31, \"hello\") = ${tag.joinToString("") { "%02x".format(it) }}")
    // The tests show that inclusiveRange leaves out its upper bound, so this prints 0..8 step 4,
    // which covers 0, 4 and 8.
    val range = CommonUtils.withStep(CommonUtils.inclusiveRange(0, 10), 4)
    println("withStep(inclusiveRange(0, 10), 4) = ${range.first}..${range.last} step ${range.step}")
    val json = CommonUtils.buildJsonConfig { (it as JsonConfigBuilder).prettyPrint = true }!!.config
    println("buildJsonConfig(prettyPrint) = prettyPrint ${json.prettyPrint}, indent \"${json.prettyPrintIndent}\", discriminator ${json.classDiscriminator}")
    println("AdTheme = ${AdTheme.values().joinToString()}")
}
