/*
 * Asks the PC to focus the photo, then fetches its metadata as JSON. A failed focus request is
 * ignored. If the metadata call fails, a substitute is built from the folder listing.
 */
package com.example.calnevan

import org.json.JSONObject

import kotlin.text.substringBeforeLast

internal class FetchPhotoMetadata(
    private val client: PairingClient,
    private val token: String,
    private val file: PcFile,
    private val session: ProgressivePhotoSession,
    private val model: ConnectionViewModel,
) {
    suspend operator fun invoke(): JSONObject {
        runCatching { client.photoFocus(token, file.path, session.id, true) }
        // Falls back to the folder listing when the metadata request fails.
        return runCatching { client.photoMetadata(token, file.path) }.getOrElse {
            // single throws unless exactly one entry matches, so the fallback can still fail.
            val info = client.allFiles(token, file.path.substringBeforeLast('/', ""))
                .single { it.path == file.path }
            JSONObject().put("size", info.size).put("modified", info.modified).put("scope", model.folderLabel)
        }
    }
}
