/*
 * Lets computeStats count the entries and ask, for each index and time, whether one is excluded.
 */
package i2

/** A source of entries, each of which may be excluded until some time. */
interface TimedSource {
    fun length(): Int

    fun isExcluded(index: Int, nowMs: Long): Boolean
}
