/*
 * Returns the PcFile list that allFiles gives for the destination path.
 */
package com.example.calnevan

private suspend fun refreshAfterTransfer(
    connection: PairingClient,
    token: String,
    destination: String,
): List<PcFile> = connection.allFiles(token, destination)
