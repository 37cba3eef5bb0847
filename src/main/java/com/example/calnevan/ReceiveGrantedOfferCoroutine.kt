/*
 * Receives the files of an accepted phone offer into a granted folder. It marks as duplicates the
 * files that the folder reports by path and size and whose local sample matches the fingerprint
 * the client sends. It asks the view model whether to overwrite, tells the client which files to
 * skip, then downloads each remaining file. Each download lands in a temporary file and is checked
 * for length and SHA-256 before it is saved. Progress goes to the view model, and the accepted
 * flag, saved list and byte counter are shared references.
 */
package com.example.calnevan

import android.app.Application
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

internal class ReceiveGrantedOfferCoroutine(
    private val model: ConnectionViewModel,
    private val scoped: Boolean,
    private val grant: PhoneFolderGrant,
    private val offer: PhoneOffer,
    private val connection: PairingClient,
    private val token: String,
    private val accepted: Ref.BooleanRef,
    private val saved: MutableList<ReceivedPhoneFile>,
    private val bytes: Ref.LongRef
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val context = model.getApplication<Application>()
        val ctx = coroutineContext

        // Stops on cancellation; scoped grants are also re-checked on the view model.
        fun checkActive() {
            ctx.ensureActive()
            if (scoped) {
                model.ensurePhoneFolder(grant.id)
            }
        }

        // Plain-path destinations that are not scoped need browse permission and a directory that
        // exists or can be created; content: URIs skip this.
        if (!scoped && !grant.destination.startsWith("content:")) {
            check(canBrowsePhone(context))
            check(File(grant.destination).let {
                it.isDirectory || it.mkdirs()
            })
        }
        val files = GrantedPhoneFiles(context, grant, scoped)
        files.list(offer.destinationPath, 1, 0, false)
        // Paths are made relative to the folder root, so destinationPath "Foto" turns "a.jpg" into
        // "Foto/a.jpg", and an empty one leaves it unchanged.
        val requested = offer.files.map {
            it.copy(
                relative = if (offer.destinationPath.isEmpty()) {
                    it.relative
                } else {
                    "${offer.destinationPath}/${it.relative}"
                }
            )
        }
        val normalFiles = requested.filterNot { it.directory }
        val candidateFiles = normalFiles.filter {
            files.duplicate(it.relative, it.size)
        }
        // If fetching fingerprints fails, the map is empty, no candidate counts as a duplicate and
        // every file is downloaded.
        val pcSamples = runCatching {
            connection.offerFingerprints(
                token,
                offer.id,
                candidateFiles.map { it.id }
            )
        }.getOrDefault(emptyMap())
        checkActive()
        // A candidate with no hint from the client is never treated as a duplicate.
        val duplicateFiles = candidateFiles.filter { entry ->
            val hint = pcSamples[entry.id] ?: return@filter false
            files.sample(entry.relative, entry.size) {
                checkActive()
            } == hint
        }
        val duplicateIds = duplicateFiles.map { it.id }.toSet()
        // Overwriting applies only when every normal file is a duplicate and the user confirms;
        // with 3 of 3 duplicates confirmed, nothing is skipped and the total sums all three.
        val overwriteAll = normalFiles.isNotEmpty() &&
                duplicateIds.size == normalFiles.size &&
                model.confirmAllPresent(normalFiles.size)
        val duplicateSkips = if (overwriteAll) emptySet() else duplicateIds
        model.transferTotal = normalFiles
            .filter { it.id !in duplicateSkips }
            .sumOf { it.size }
        // Conflicts are existing paths not already known as duplicates; declining cancels before
        // the offer is decided.
        val conflictPaths = normalFiles
            .filter { it.id !in duplicateIds && files.existingFile(it.relative) }
            .map { it.relative }
            .toSet()
        if (conflictPaths.isNotEmpty() &&
                !model.confirmAllPresent(conflictPaths.size, false)) {
            throw CancellationException("Sostituzione annullata")
        }
        checkActive()
        // The offer is accepted with its skip list before any download, and only then is the
        // accepted flag set.
        connection.decidePhoneOffer(
            token,
            offer.id,
            true,
            duplicateSkips.toList()
        )
        accepted.element = true
        // When every file is skipped, this returns before directories are created.
        if (normalFiles.isNotEmpty() && duplicateSkips.size == normalFiles.size) {
            return
        }
        // Sorting on !directory puts directories first, so folders exist before files are saved
        // into them.
        for (file in requested.sortedBy { !it.directory }) {
            checkActive()
            if (file.directory) {
                files.mkdir(file.relative)
                continue
            }
            if (file.id in duplicateSkips) continue
            model.transferName = file.relative
            model.ensurePhoneSpace(
                context,
                grant.writeDestination,
                file.size,
                if (grant.writeDestination.startsWith("content:")) file.size else 0L
            )
            val temporary = files.temporaryFile()
            try {
                // Reported progress is the bytes of files already saved plus this file's
                // downloaded bytes.
                connection.download(
                    token,
                    file.id,
                    temporary,
                    { model.transferName = it },
                    offer.id,
                    progress = { done ->
                        checkActive()
                        model.transferred = bytes.element + done
                    }
                )
                // A length or hash mismatch throws here, and the finally block still removes the
                // temporary file.
                check(temporary.length() == file.size)
                val digest = MessageDigest.getInstance("SHA-256")
                temporary.inputStream().use { input ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        checkActive()
                        val count = input.read(buffer)
                        if (count < 0) break
                        digest.update(buffer, 0, count)
                    }
                }
                check(digest.digest().joinToString("") {
                    "%02x".format(it)
                } == file.hash)
                // Overwrite is allowed when all duplicates were approved or the path was a
                // confirmed conflict.
                val savedFile = files.save(
                    file.relative,
                    temporary,
                    { checkActive() },
                    overwriteAll || file.relative in conflictPaths
                )
                saved.add(savedFile)
                // The counter grows only after a successful save, so later progress starts from
                // completed files.
                bytes.element += file.size
                TransferNotifications.completed(
                    context,
                    false,
                    savedFile.name
                )
            } finally {
                temporary.delete()
            }
        }
    }
}
