/*
 * Runs rediscovery first, then returns the status JSON for the token.
 */
package com.example.calnevan

import org.json.JSONObject

internal suspend fun retryConnectionStatus(
    connection: PairingClient,
    token: String,
): JSONObject {
    connection.rediscover()
    return connection.status(token)
}
