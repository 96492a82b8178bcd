/*
 * Describes a negotiated TLS session. TlsVersion pairs each constant with Java's protocol name,
 * and Handshake groups the version, the suite and the certificates.
 */
package ne

import java.security.cert.Certificate

enum class TlsVersion(val javaName: String) {
    TLS_1_3("TLSv1.3"),
    TLS_1_2("TLSv1.2"),
    TLS_1_1("TLSv1.1"),
    TLS_1_0("TLSv1"),
    SSL_3_0("SSLv3")
}

data class CipherSuite(val javaName: String) {
    companion object {
        fun fromJavaName(javaName: String): CipherSuite = CipherSuite(javaName)
    }
}

/** A TLS handshake; the peer certificates are taken from peerCertificatesFn when first read. */
class Handshake(
    val tlsVersion: TlsVersion,
    val cipherSuite: CipherSuite,
    val localCertificates: List<Certificate>,
    peerCertificatesFn: () -> List<Certificate>
) {
    /**
     * lazy calls peerCertificatesFn only on the first read and caches the list; if that call
     * throws, the next read tries again.
     */
    val peerCertificates: List<Certificate> by lazy(peerCertificatesFn)
}
