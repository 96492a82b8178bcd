/*
 * Copies the varargs into a read-only list, so later changes to the array don't show in it.
 */
package oe

import java.util.Collections

object CertificateMapper {
    fun <T> immutableListOf(vararg elements: T): List<T> {
        return Collections.unmodifiableList(elements.toList())
    }
}
