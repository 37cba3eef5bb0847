/*
 * Sends a forget request for the credential and returns the client's JSON reply.
 */
package com.example.calnevan

import org.json.JSONObject

class RevokedForget(
    private val connection: PairingClient,
    private val credential: String
) {

    suspend operator fun invoke(): JSONObject {
        return connection.forget(credential)
    }
}
