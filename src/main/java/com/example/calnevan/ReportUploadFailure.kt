/*
 * Reports a receive failure over the pairing connection and discards any exception the call
 * throws.
 */
package com.example.calnevan

import kotlin.jvm.internal.Ref

internal suspend fun reportUploadFailure(connection: PairingClient, token: String, id: String, message: Ref.ObjectRef<String>) {
    runCatching {
        connection.phoneReceiveFailed(token, id, message.element)
    }
}
