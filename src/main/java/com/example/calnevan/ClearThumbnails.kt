/*
 * Hands thumbnail clearing to the view model's thumbnail loader through clearAll.
 */
package com.example.calnevan

private suspend fun ConnectionViewModel.clearThumbnails() {
    thumbnailLoader.clearAll()
}
