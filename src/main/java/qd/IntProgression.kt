package qd

/** The ints from first towards endInclusive in steps of step; last is the last one reached. */
open class IntProgression(val first: Int, endInclusive: Int, val step: Int) {
    val last: Int = when {
        step > 0 && first < endInclusive ->
            endInclusive - Math.floorMod(endInclusive.toLong() - first, step.toLong()).toInt()
        step < 0 && first > endInclusive ->
            endInclusive + Math.floorMod(first.toLong() - endInclusive, -step.toLong()).toInt()
        else -> endInclusive
    }
}

class IntRange(first: Int, last: Int, step: Int) : IntProgression(first, last, step) {
    companion object {
        @JvmField
        val EMPTY = IntRange(1, 0, 1)
    }
}
