/*
 * Classifies whether size bytes fit in the available space: BLOCK if no more than temporary bytes
 * would remain, WARN if at most MARGIN remains (250 MB available, 200 MB size gives WARN), else
 * OK.
 */
package com.calnevan.shared

object StorageSpacePolicy {
    enum class Decision { OK, WARN, BLOCK }

    const val MARGIN = 100_000_000L

    fun decide(available: Long, size: Long, temporary: Long = 0): Decision {
        require(size >= 0 && temporary >= 0)
        if (available < 0 || available <= size) return Decision.BLOCK
        val remaining = available - size
        return when {
            remaining <= temporary -> Decision.BLOCK
            remaining <= MARGIN -> Decision.WARN
            else -> Decision.OK
        }
    }
}
