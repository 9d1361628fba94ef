package app.deviceinfo

// Drops the oldest inserted entry once more than maxSize entries are held
class LruMap<K, V>
    (private val maxSize: Int) : LinkedHashMap<K, V>() {

    /**
     * Runs after each put. Order is by insertion, so reads never make an entry newer.
     */
    protected override fun removeEldestEntry(eldest: MutableMap.MutableEntry<K, V>): Boolean {
        return size > maxSize;
    }
}
