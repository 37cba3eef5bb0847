/*
 * Sends the phone folder grant snapshot over the current connection, tagged with the active
 * invite's fingerprint.
 */
package com.example.calnevan

internal suspend fun ConnectionViewModel.publishPhoneFolderGrants(
    snapshot: List<PhoneFolderGrant>,
) {
    // Returns quietly unless the client, token and invite are all present.
    val connection = client ?: return
    val token = sessionToken ?: return
    val invite = activeInvite ?: return
    val fingerprint = invite.fingerprint
    // Publishing is best effort; failures are ignored.
    runCatching {
        connection.phoneSync(
            token,
            phoneGrantStore.published(snapshot, fingerprint),
        )
    }
}
