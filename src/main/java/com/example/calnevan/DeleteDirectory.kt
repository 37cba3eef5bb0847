/*
 * Deletes the directory and everything in it, and ignores whether that succeeds.
 */
package com.example.calnevan

import java.io.File

class DeleteDirectory(
    private val directory: File
) {

    suspend operator fun invoke() {
        directory.deleteRecursively()
    }
}
