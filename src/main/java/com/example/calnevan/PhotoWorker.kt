package com.example.calnevan

import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun photoWorker(
    next: Ref.IntRef,
    photos: List<PcFile>,
    model: ConnectionViewModel,
    identity: String,
    failures: Ref.IntRef,
    completed: Ref.IntRef,
    onProgress: (Int, Int, Int) -> Unit,
    local: Boolean,
    connection: PairingClient?,
    token: String
) {
    while (next.element < photos.size) {
        // Hold back while a photo is being shown in the foreground
        while (model.photoForeground) delay(40)
        // Reading and advancing next has no suspension in between, so workers sharing a thread
        // never take the same index. Other workers may have taken the last photos during the wait.
        val file = photos.getOrNull(next.element) ?: break
        next.element += 1
        val loaded = try {
            withContext(Dispatchers.IO) {
                photoReady(model, identity, file, local, connection, token)
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            false
        }
        if (loaded) model.persistedThumbnailKeys.add(
            model.thumbnailLoader.key(identity, file, 256)
        ) else failures.element += 1
        completed.element += 1
        model.thumbnailRevision += 1
        // The arguments are completed, total and failures, in that order.
        onProgress(completed.element, photos.size, failures.element)
        // Save progress every 32 photos
        if (completed.element % 32 == 0) {
            withContext(Dispatchers.IO) {
                savePreparedGrid(
                    model = model,
                    identity = identity,
                    photos = photos,
                    completed = completed,
                    failures = failures
                )
            }
        }
    }
}
