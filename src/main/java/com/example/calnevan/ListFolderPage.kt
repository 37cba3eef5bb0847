/*
 * Requests one folder listing at the IntRef's current offset, which this code never advances.
 */
package com.example.calnevan

import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal suspend fun listFolderPage(
    connection: PairingClient,
    token: String,
    path: String,
    offset: Ref.IntRef,
): JSONObject = connection.list(token, path, offset.element)
