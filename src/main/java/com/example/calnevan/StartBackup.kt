/*
 * Asks the client to back up the given paths to the destination with the token and returns its
 * string reply.
 */
package com.example.calnevan

class StartBackup(
    private val connection: PairingClient,
    private val token: String,
    private val paths: List<String>,
    private val destination: String
) {

    suspend operator fun invoke(): String {
        return connection.startBackup(token, paths, destination)
    }
}
