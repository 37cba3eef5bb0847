package com.example.calnevan

/** Requests the image bytes for a PC file, as preview or thumbnail. */
internal suspend fun thumbnailAttempt(
    connection: PairingClient,
    token: String,
    file: PcFile,
    preview: Boolean,
    edge: Int
): ByteArray? = connection.image(token, file.path, preview, edge)
