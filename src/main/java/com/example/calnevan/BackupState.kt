/*
 * Snapshot of a backup job, parsed from JSON by fromJson.
 */
package com.example.calnevan

import org.json.JSONObject

data class BackupState(
    val id: String = "", val status: String = "none", val phase: String = "analysis",
    val bytes: Long = 0, val total: Long = 0, val percent: Int = -1, val message: String = "",
    val statusMessage: String = "", val busy: Boolean = false,
    val reachable: Boolean = true
) {
    val running: Boolean get() = status == "running"
    /**
     * Only id, status, phase, bytes, total, percent and message are read, and statusMessage, busy
     * and reachable keep their defaults. percent is clamped, so 150 becomes 100 and -5 becomes -1.
     */
    companion object { fun fromJson(json: JSONObject) = BackupState(
        id=json.optString("id"), status=json.optString("status", "none"), phase=json.optString("phase", "analysis"),
        bytes=json.optLong("bytes"), total=json.optLong("total"), percent=json.optInt("percent", -1).coerceIn(-1, 100),
        message=json.optString("message")) }
}
