/*
 * Finds the TlsVersion whose javaName matches exactly, case included. "TLSv1" gives TLS_1_0, and
 * an unknown name throws IllegalArgumentException.
 */
package ve

import ne.TlsVersion

object TlsVersionMapper {
    /** Java's protocol name, such as TLSv1.3, to its TlsVersion. */
    fun fromProtocol(javaName: String): TlsVersion {
        return TlsVersion.values().firstOrNull { it.javaName == javaName }
            ?: throw IllegalArgumentException("Unexpected TLS version: $javaName")
    }
}
