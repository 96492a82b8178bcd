/*
 * Wraps an ArrayList as a mutable list that can be frozen. add, set and removeAt check isReadOnly
 * before they change items, and inherited operations such as add(element), clear and remove go
 * through them.
 */
package yc

/** A list that the caller fills; once isReadOnly is set, every change throws. */
class SegmentBuffer(capacity: Int) : AbstractMutableList<Any?>() {
    private val items = ArrayList<Any?>(capacity)

    var isReadOnly = false

    val length: Int
        get() = items.size

    override val size: Int
        get() = items.size

    override fun get(index: Int): Any? = items[index]

    override fun add(index: Int, element: Any?) {
        checkIsMutable()
        items.add(index, element)
    }

    override fun set(index: Int, element: Any?): Any? {
        checkIsMutable()
        return items.set(index, element)
    }

    override fun removeAt(index: Int): Any? {
        checkIsMutable()
        return items.removeAt(index)
    }

    fun checkIsMutable() {
        if (isReadOnly) throw UnsupportedOperationException()
    }

    companion object {
        @JvmField
        val EMPTY = SegmentBuffer(0).apply { isReadOnly = true }
    }
}
