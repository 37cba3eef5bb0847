/*
 * Downloads a file into target in up to six attempts, resuming after recoverable IO failures. Each
 * attempt asks open for a byte range and checks the response against the first accepted one. It
 * then streams the body to disk while hashing it, and finally verifies the length and the SHA-256.
 * Callbacks report progress and retries, and checkActive is polled between steps so the caller can
 * abort.
 */
package com.example.calnevan

import java.io.EOFException
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest

object DownloadRecovery {
    fun receive(
        target: File,
        open: (Long, String?) -> DownloadResponse,
        retry: (Int) -> Unit,
        checkActive: () -> Unit,
        progress: (Long) -> Unit
    ) {
        // These are set from the first accepted response, and while expectedHash is null every
        // attempt restarts from byte 0.
        var expectedHash: String? = null; var expectedSize = -1L
        for (retryAttempt in 0..5) {
            checkActive()
            try {
                // A resume starts at whatever is already on disk; for example, a 1000-byte partial
                // file asks for offset 1000.
                val startAt = if (expectedHash == null) 0L else target.length()
                open(startAt, expectedHash).use { response ->
                    if (response.code != 200 && response.code != 206) error("Check failed.")
                    if (!Regex("[a-f0-9]{64}").matches(response.hash)) error("Checksum mancante")
                    if (response.size !in 0L..4294967296L) error("Dimensione non valida")
                    val resumed = response.code == 206
                    // A 206 must continue exactly where the file stops and describe the same hash
                    // and size. A 200 must start at 0 and overwrites the file.
                    if (resumed && (response.offset != startAt || startAt !in 0..response.size || expectedHash != response.hash || expectedSize != response.size)) error("Ripresa non valida") else if (!resumed && response.offset != 0L) error("Check failed.")
                    expectedHash = response.hash; expectedSize = response.size
                    val digest = MessageDigest.getInstance("SHA-256")
                    val input = response.input; var total = if (resumed) startAt else 0L; val buffer = ByteArray(65536)
                    // When resuming, the bytes already on disk must be part of the checksum too
                    if (resumed) localFileOperation { FileInputStream(target).use { old -> while (true) { checkActive(); val read=old.read(buffer); if (read<0) break; digest.update(buffer,0,read) } } }
                    localFileOperation { FileOutputStream(target, resumed) }.use { output ->
                        progress(total)
                        while (true) {
                            checkActive(); val read=input.read(buffer); if (read<0) break
                            // This stops a server from sending more than the size it announced.
                            if (total+read>response.size) error("Risposta troppo grande")
                            localFileOperation { output.write(buffer,0,read) }; digest.update(buffer,0,read); total+=read; progress(total)
                        }
                    }
                    // EOFException is an IOException, so a short body is retried as a resume.
                    if (total != response.size) throw EOFException("Download interrotto")
                    // The digest is rendered as lowercase hex to match the 64-character form
                    // required above, then compared with MessageDigest.isEqual.
                    if (!MessageDigest.isEqual(digest.digest().joinToString("") { "%02x".format(it) }.toByteArray(), response.hash.toByteArray())) error("Checksum non valido: file non salvato")
                }; return
            } catch (error: IOException) {
                // Non-recoverable errors and the sixth failure are rethrown; retry receives
                // attempt numbers 1 to 5.
                checkActive(); if (!recoverableConnectionFailure(error) || retryAttempt==5) throw error; retry(retryAttempt+1) }
        }
    }
    /**
     * Local disk errors become IllegalStateException, so the IOException catch does not retry
     * them, and neither does it retry failed error() checks.
     */
    private inline fun <T> localFileOperation(block: () -> T): T = try { block() } catch (error: IOException) { throw IllegalStateException("Impossibile scrivere o leggere il file locale", error) }
}
