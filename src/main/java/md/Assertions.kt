/*
 * Throws ArithmeticException when the caller's condition is false; a true condition does nothing.
 */
package md

object Assertions {
    /** With RoundingMode.UNNECESSARY a result that needs rounding is an error. */
    fun checkRoundingUnnecessary(condition: Boolean) {
        if (!condition) {
            throw ArithmeticException("mode was UNNECESSARY, but rounding was necessary")
        }
    }
}
