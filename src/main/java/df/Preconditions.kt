/*
 * Each method only throws. failArgument and failRequirement throw an IllegalArgumentException,
 * failWithCause a RuntimeException around its cause, and failNull and failState the null and state
 * exceptions.
 */
package df

/** Argument checks that failed: each call throws. */
object Preconditions {
    fun failArgument(message: String) {
        throw IllegalArgumentException(message)
    }

    fun failRequirement(message: String) {
        throw IllegalArgumentException(message)
    }

    fun failWithCause(message: String, cause: Throwable) {
        throw RuntimeException(message, cause)
    }
}

object NullChecks {
    fun failNull(message: String) {
        throw NullPointerException(message)
    }
}

object StateChecks {
    fun failState(message: String) {
        throw IllegalStateException(message)
    }
}
