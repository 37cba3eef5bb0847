/*
 * Fetches status for the credential from the client and returns the JSON reply.
 */
package com.example.calnevan

import org.json.JSONObject

class StatusRequest(
    private val connection: PairingClient,
    private val credential: String
) {

    suspend operator fun invoke(): JSONObject {
        return connection.status(credential)
    }
}
