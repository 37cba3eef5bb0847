/*
 * Records how far the grid preparation for the identity has got. Done counts only successes, so 40
 * completed with 3 failures gives 37, and complete holds only when every photo succeeded.
 */
package com.example.calnevan

import kotlin.jvm.internal.Ref

internal fun savePreparedGrid(
    model: ConnectionViewModel,
    identity: String,
    photos: List<PcFile>,
    completed: Ref.IntRef,
    failures: Ref.IntRef
) {
    model.thumbnailLoader.savePreparation(
        pc = identity,
        files = photos,
        done = completed.element - failures.element,
        complete = completed.element == photos.size && failures.element == 0
    )
}
