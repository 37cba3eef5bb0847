/*
 * Asks the PC to focus the session's photo, wrapping any thrown exception in a Result instead of
 * propagating it.
 */
package com.example.calnevan

import org.json.JSONObject

internal class RequestPhotoFocus(
    private val client: PairingClient,
    private val token: String,
    private val file: PcFile,
    private val session: ProgressivePhotoSession,
) {
    suspend operator fun invoke(): Result<JSONObject> = runCatching {
        client.photoFocus(token, file.path, session.id, true)
    }
}
