/*
 * Downloads a PC file into the photo session's directory and then verifies it. The session
 * directory is reused, or created under the app cache. Free space is checked first. The target
 * path is published through pendingOriginal before the transfer starts. Afterwards, the local
 * length and the PC's current listing are compared with the expected file, and any mismatch throws
 * IllegalStateException.
 */
package com.example.calnevan

import android.app.Application
import android.os.StatFs

import com.calnevan.shared.StorageSpacePolicy
import java.io.File
import java.util.UUID

import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref

import kotlin.text.substringAfterLast
import kotlin.text.substringBeforeLast

internal class DownloadOriginal(
    private val photo: ProgressivePhotoSession,
    private val model: ConnectionViewModel,
    private val file: PcFile,
    private val pendingOriginal: Ref.ObjectRef<File>,
    private val connection: PairingClient,
    private val token: String,
) {
    suspend operator fun invoke(): File {
        val ctx = coroutineContext
        // A newly created directory is also stored on the session, so later steps share it.
        val dir = photo.directory ?: File(model.getApplication<Application>().cacheDir, "photo-session-${UUID.randomUUID()}")
            .apply { check(mkdirs()); photo.directory = this }
        // Keeps a safety margin of free space beyond the file itself.
        check(StatFs(dir.absolutePath).availableBytes > file.size + StorageSpacePolicy.MARGIN)
        // The extension comes from the PC name: photo.png gives original.png, and a name without a
        // dot gives original.jpg.
        val target = File(dir, "original.${file.name.substringAfterLast('.', "jpg")}").also { pendingOriginal.element = it }
        // Each progress report may throw CancellationException, which ends the transfer once the
        // coroutine is cancelled.
        connection.download(
            token, file.path, target,
            mediaId = photo.id,
            progress = PhotoDownloadProgress(ctx, photo)
        )
        check(target.length() == file.size)
        // The file must not have changed on the PC while it was downloading.
        val current = connection.allFiles(token, file.path.substringBeforeLast('/', ""))
            .singleOrNull { it.path == file.path }
        check(current != null && current.size == file.size && current.modified == file.modified)
        return target
    }
}
