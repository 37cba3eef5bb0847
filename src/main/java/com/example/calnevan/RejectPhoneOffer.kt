/*
 * Declines a phone offer by id by passing false to decidePhoneOffer.
 */
package com.example.calnevan

internal suspend fun rejectPhoneOffer(
    connection: PairingClient,
    token: String,
    id: String,
) = connection.decidePhoneOffer(token, id, false)
