/*
 * Gets a 256-pixel thumbnail from the file's path on this device, or else over the connection,
 * which must then be non-null.
 */
package com.example.calnevan

internal suspend fun localOrRemoteThumbnail(
    local: Boolean,
    file: PcFile,
    model: ConnectionViewModel,
    connection: PairingClient?,
    token: String
): ByteArray? = if (local) PhotoOrientation.localThumbnail(
    path = file.path,
    edge = 256
) else model.thumbnailImage(
    connection = connection!!,
    token = token,
    file = file,
    large = false,
    size = 256
)
