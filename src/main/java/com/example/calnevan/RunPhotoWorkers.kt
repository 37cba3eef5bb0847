/*
 * Processes a photo list with up to four workers launched in the given scope. All of them share
 * the same next-index, completion and failure counters, and the call suspends until every worker
 * has finished.
 */
package com.example.calnevan

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun runPhotoWorkers(
    scope: CoroutineScope,
    photos: List<PcFile>,
    next: Ref.IntRef,
    model: ConnectionViewModel,
    identity: String,
    failures: Ref.IntRef,
    completed: Ref.IntRef,
    onProgress: (Int, Int, Int) -> Unit,
    local: Boolean,
    connection: PairingClient?,
    token: String
) {
    // Fewer than four photos get one worker each: 2 photos give 2 workers, and an empty list
    // launches none.
    val workerCount = minOf(4, photos.size)
    val workers = List(workerCount) {
        scope.launch {
            photoWorker(
                next = next,
                photos = photos,
                model = model,
                identity = identity,
                failures = failures,
                completed = completed,
                onProgress = onProgress,
                local = local,
                connection = connection,
                token = token
            )
        }
    }
    workers.forEach { it.join() }
}
