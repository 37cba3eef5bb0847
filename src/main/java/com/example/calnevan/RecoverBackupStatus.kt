/*
 * Fetches the current backup state as JSON using the session token.
 */
package com.example.calnevan

import org.json.JSONObject

internal suspend fun recoverBackupStatus(
    connection: PairingClient,
    token: String,
): JSONObject = connection.currentBackup(token)
