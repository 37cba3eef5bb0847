/*
 * Clears every cached thumbnail by delegating to the view model's thumbnail loader.
 */
package com.example.calnevan

internal class ClearThumbnailsAction(private val model: ConnectionViewModel) {
    suspend operator fun invoke() {
        model.thumbnailLoader.clearAll()
    }
}
