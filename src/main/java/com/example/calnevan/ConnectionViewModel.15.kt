package com.example.calnevan

import android.app.Application
import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ConnectionViewModel(
    application: Application
) : AndroidViewModel(application) {
    var client: PairingClient? = null
        private set

    var sessionToken: String? = null
        private set

    private var transferJob: Job? = null
    private var videoDownloading = false
    private val storageSpacePromptState = mutableStateOf<PhoneSpacePrompt?>(null)
    var storageSpacePrompt: PhoneSpacePrompt?
        get() = storageSpacePromptState.value
        internal set(value) { storageSpacePromptState.value = value }

    private suspend fun confirmAllPresent(missing: Int, sameSize: Boolean = true): Boolean {
        val prompt = PhoneDiffPrompt(missing, sameSize)
        withContext(Dispatchers.Main) { copyDiffPrompt = prompt }
        // The cleanup runs on Main even if the caller was cancelled. It clears the prompt only if
        // no newer prompt has replaced it.
        return try { prompt.answer.await() } finally { withContext(NonCancellable + Dispatchers.Main) {
            if (copyDiffPrompt === prompt) copyDiffPrompt = null
        } }
    }

    private suspend fun collectPcIncoming(client: PairingClient, token: String, top: List<PcFile>): List<PcIncoming> {
        val output = mutableListOf<PcIncoming>()
        suspend fun walk(entry: PcFile, prefix: String, depth: Int) {
            currentCoroutineContext().ensureActive()
            // Limits the nesting depth and the number of collected entries
            check(depth <= 64 && output.size < 2_000)
            val relative = prefix + entry.name
            phonePathParts(relative)
            output.add(PcIncoming(entry, relative))
            // Children get the parent's relative path plus "/", so a file "b.txt" in folder "a"
            // becomes "a/b.txt".
            if (entry.directory) client.allFiles(token, entry.path).forEach { child -> walk(child, "$relative/", depth + 1) }
        }
        top.forEach { walk(it, "", 0) }
        return output
    }

    private fun receivePcFolder(context: Context, destination: String, roots: List<PcFile>) {
        val client = client ?: return
        val token = sessionToken ?: return
        // Nothing starts while another transfer, photo or video download, or backup is running. An
        // empty selection is ignored.
        if (transferring || openedPhoto?.downloading == true || videoDownloading || backup.running || backupStarting || roots.isEmpty()) return
        transferJob = viewModelScope.launch {
            beginTransfer(false, 0L)
            var saved = 0
            var skipped = 0
            try {
                withContext(Dispatchers.IO) {
                    copyReceivedFiles(context, destination, client, token, roots, { saved = it }, { skipped = it })
                }
                fileMessage = if (saved == 0 && skipped > 0) "I file sono già presenti nella cartella" else "Ricevuti $saved file · $skipped già presenti"
            } catch (e: CancellationException) {
                fileMessage = "Ricezione annullata"
                throw e
            } catch (_: Exception) { fileMessage = "Ricezione interrotta. Controlla spazio, permessi e connessione." } finally { transferring = false }
        }
    }

}
