/*
 * Drops photo focus for an old progressive session on its client, then restores the photo view
 * state on the main thread.
 */
package com.example.calnevan

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ClosePhotoSession(
    private val oldClient: PairingClient,
    private val oldToken: String,
    private val old: ProgressivePhotoSession,
    private val model: ConnectionViewModel
) {

    suspend operator fun invoke() {
        // runCatching discards any failure, so the restore below still runs.
        runCatching { oldClient.photoFocus(oldToken, old.file.path, old.id, false) }
        withContext(Dispatchers.Main) {
            ClosePhotoRestore(model)()
        }
    }
}
