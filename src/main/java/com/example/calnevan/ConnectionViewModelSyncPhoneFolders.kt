package com.example.calnevan

/** Persists the new grant set, then republishes it over the active connection. */
private fun ConnectionViewModel.syncPhoneFolders() {
    // Saved before the session checks, so grants persist even with no connection.
    phoneGrantStore.save(phoneFolderGrants)
    val connection = client ?: return
    val token = sessionToken ?: return
    val fingerprint = activeInvite?.fingerprint ?: return
    // Publish errors are discarded, and the saved grants stay.
    runCatching { connection.phoneSync(token, phoneGrantStore.published(phoneFolderGrants, fingerprint)) }
}
