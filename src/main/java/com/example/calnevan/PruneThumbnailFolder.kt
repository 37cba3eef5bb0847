package com.example.calnevan

/**
 * "a/b.jpg" matches path "a"; a root entry "b.jpg" matches path "".
 */
internal suspend fun ConnectionViewModel.pruneThumbnailFolder(path: String) {
    // Keeps only the thumbnails of entries that sit directly in this folder.
    thumbnailLoader.pruneFolder(
        thumbnailIdentity(),
        path,
        entries.filter { it.path.substringBeforeLast('/', "") == path },
    )
}
