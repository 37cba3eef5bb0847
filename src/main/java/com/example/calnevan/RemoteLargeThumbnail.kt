/*
 * Requests a large 1280-pixel thumbnail over the connection, which must be non-null.
 */
package com.example.calnevan

internal suspend fun remoteLargeThumbnail(
    model: ConnectionViewModel,
    connection: PairingClient?,
    token: String,
    file: PcFile
): ByteArray? = model.thumbnailImage(
    connection = connection!!,
    token = token,
    file = file,
    large = true,
    size = 1280
)
