/*
 * Holds the four counts that computeStats returns, locations first and then entries.
 */
package j2

class SourceStats(
    val numberOfLocations: Int,
    val numberOfExcludedLocations: Int,
    val numberOfEntries: Int,
    val numberOfExcludedEntries: Int
)
