/*
 * Deletes the session's directory tree; returns null when no directory is set.
 */
package com.example.calnevan

internal class DeleteSessionDirectory(private val session: ProgressivePhotoSession) {
    suspend operator fun invoke(): Boolean? = session.directory?.deleteRecursively()
}
