/*
 * Sends the session and deviceGuid to remember, then returns its credential field.
 */
package com.example.calnevan

internal suspend fun ConnectionViewModel.rememberCredential(
    connection: PairingClient,
    session: String,
): String = connection.remember(session, deviceGuid)
    .getString("credential")
