/*
 * Holds pending thumbnail jobs by key, where the first offer for a key wins; poll removes and
 * returns the first prioritized key still pending, or else the oldest pending entry.
 */
package com.calnevan.shared

class ThumbnailPriorityQueue<T> {
    private val pending = LinkedHashMap<String, T>()
    private var priority = emptyList<String>()

    fun contains(key: String): Boolean = key in pending

    fun offer(key: String, value: T) {
        if (key !in pending) pending[key] = value
    }

    fun prioritize(keys: List<String>) {
        // Replaces the previous list; keys that are not pending are skipped at poll time.
        priority = keys.distinct()
    }

    fun poll(): Pair<String, T>? {
        val key = priority.firstOrNull { it in pending } ?: pending.keys.firstOrNull() ?: return null
        return key to pending.remove(key)!!
    }

    fun clear() {
        pending.clear()
        priority = emptyList()
    }
}
