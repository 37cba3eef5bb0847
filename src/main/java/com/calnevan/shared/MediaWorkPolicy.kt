/*
 * Tracks foreground photo ids; thumbnail work may start only while none is in focus, while
 * previews and originals may start at any time.
 */
package com.calnevan.shared

class MediaWorkPolicy {
    enum class Kind(val rank: Int) { PREVIEW(0), ORIGINAL(1), THUMBNAIL(2) }
    private val foreground = linkedSetOf<String>()
    val photoActive get() = foreground.isNotEmpty()
    fun focus(id: String, active: Boolean) {
        if (active) foreground += id else foreground -= id
    }
    fun canStart(kind: Kind) = kind != Kind.THUMBNAIL || !photoActive
}
