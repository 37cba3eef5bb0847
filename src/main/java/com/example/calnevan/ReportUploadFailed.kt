package com.example.calnevan

/** Best-effort report that the transfer failed. */
internal fun reportUploadFailed(client: PairingClient, token: String, id: String?) {
    // A null id throws inside runCatching, so nothing is reported and nothing escapes.
    runCatching { client.phoneReceiveFailed(token, checkNotNull(id), "failed") }
}
