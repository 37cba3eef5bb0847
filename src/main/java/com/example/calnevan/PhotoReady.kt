/*
 * Reports whether a photo's 256-pixel thumbnail ends up in the loader's cache, loading and
 * persisting it when it is not already there. Remote photos also pass a 1280-pixel preview
 * fetcher.
 */
package com.example.calnevan

internal suspend fun photoReady(
    model: ConnectionViewModel,
    identity: String,
    file: PcFile,
    local: Boolean,
    connection: PairingClient?,
    token: String
): Boolean {
    if (model.thumbnailLoader.hasCachedThumbnail(identity, file, 256)) return true
    val loaded = model.thumbnailLoader.load(
        pc = identity,
        file = file,
        edge = 256,
        fetch = { localOrRemoteThumbnail(local, file, model, connection, token) },
        fetchPreview = if (local) null else ({
            remoteLargeThumbnail(
                model = model,
                connection = connection,
                token = token,
                file = file
            )
        }),
        persist = true
    )
    // A non-null load is not enough: the cache is checked again, so success means the thumbnail is
    // really stored.
    return loaded != null && model.thumbnailLoader.hasCachedThumbnail(identity, file, 256)
}
