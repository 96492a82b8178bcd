/*
 * Scales a Long by a ratio and rounds the result to a whole number. For example,
 * scaleLargeValue(7, 1, 2, HALF_UP) is 3.5, which rounds to 4, and a zero divisor throws
 * ArithmeticException.
 */
package l1

import java.math.BigDecimal
import java.math.RoundingMode

object TimeUtils {
    /** value * multiplier / divisor rounded by mode; BigDecimal keeps the product from overflowing. */
    fun scaleLargeValue(value: Long, multiplier: Long, divisor: Int, mode: RoundingMode): Long {
        return BigDecimal.valueOf(value).multiply(BigDecimal.valueOf(multiplier))
            .divide(BigDecimal.valueOf(divisor.toLong()), 0, mode).toLong()
    }
}
