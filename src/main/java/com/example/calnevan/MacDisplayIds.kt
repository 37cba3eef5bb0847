package com.example.calnevan

import android.content.Context
import java.security.MessageDigest

/** Maps Mac identities to stable three-digit IDs without storing the full identifier as the label. */
object MacDisplayIds {
    /**
     * Serializes the read-then-increment of next_id so concurrent callers never share an id.
     */
    @Synchronized
    fun get(context: Context, fingerprint: String): String {
        val prefs = context.getSharedPreferences("synchmyfiles_mac_display_ids", Context.MODE_PRIVATE)
        val hash = MessageDigest.getInstance("SHA-256")
            .digest(fingerprint.toByteArray(Charsets.UTF_8))
            .joinToString(separator = "") { "%02x".format(it) }
        // 0 marks an unassigned hash, since ids start at 1.
        val existing = prefs.getInt(hash, 0)
        if (existing != 0) return existing.toString().padStart(3, '0')

        val next = prefs.getInt("next_id", 1)
        // Fails once 999 ids are used, keeping labels three digits like the "Mac (NNN)" names.
        check(next <= 999)
        // commit stores the id before it is returned.
        check(prefs.edit().putInt(hash, next).putInt("next_id", next + 1).commit())
        return next.toString().padStart(3, '0')
    }
}
