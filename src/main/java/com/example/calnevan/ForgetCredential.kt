/*
 * Asks the pairing client to forget the credential and returns its result.
 */
package com.example.calnevan

internal suspend fun forgetCredential(
    client: PairingClient,
    credential: String,
) = client.forget(credential)
