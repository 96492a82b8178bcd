package xc

object EmptyLists {
    /** Typed as List<Nothing>, so any List<T> accepts it. */
    @JvmField
    val EMPTY: List<Nothing> = emptyList()
}
