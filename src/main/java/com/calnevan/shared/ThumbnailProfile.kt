/*
 * Shared thumbnail settings: a 64 px tier, a 256 px grid tier, and byte limits.
 */
package com.calnevan.shared

object ThumbnailProfile {
    const val EDGE_PX = 64
    const val QUALITY = 35
    const val TARGET_BYTES = 3 * 1024
    const val MAX_RESPONSE_BYTES = 512 * 1024
    const val GRID_EDGE_PX = 256
    const val GRID_RESOLUTION_FACTOR = 4
    const val GRID_QUALITY = 65
}
