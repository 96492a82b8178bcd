package androidx.lifecycle

import java.security.cert.Certificate

/** The function that hands a Handshake its peer certificates; kind 1 is the only one there is. */
class r0_2(val kind: Int, private val certificates: List<Certificate>) : () -> List<Certificate> {
    override fun invoke(): List<Certificate> = certificates
}
