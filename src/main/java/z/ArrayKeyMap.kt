package z

import androidx.collection.SimpleArrayMap

/** The map type that forEachChunked fills and hands on. */
typealias KeyValueMap<K, V> = SimpleArrayMap<K, V>

/** An index-ordered map whose entries are read by position. */
class ArrayKeyMap<K, V>(capacity: Int) : SimpleArrayMap<K, V>(capacity) {
    val entryCount: Int
        get() = size()
}
