package com.example.calnevan

import android.app.Application
import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.calnevan.shared.PairingInvite
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ConnectionViewModel(application: Application) : AndroidViewModel(application) {
    private var activeInvite: PairingInvite? = null
    private var transferJob: Job? = null
    var videoDownloading = false
        private set

    var client: PairingClient? = null
        private set
    var sessionToken: String? = null
        private set

    private suspend fun refreshAfterTransfer(client: PairingClient, token: String, destination: String) {
        val entries = withContext(Dispatchers.IO) { client.list(token, destination) }
        setEntries(entries)
        setFolder(destination)
        setNextOffset(-1)
    }
    fun download(context: Context, uri: Uri, file: PcFile) {
        val client = this.client ?: return
        val token = sessionToken ?: return
        if (transferring) return
        if (openedPhoto?.downloading == true || videoDownloading ||
            backup.running || backupStarting
        ) return
        // Only one transfer runs at a time, so a second download, photo fetch, video fetch or
        // backup is refused instead of queued.
        transferJob = viewModelScope.launch {
            beginTransfer(false, file.size, file.name)
            var completed = false
            var skippedExisting = false
            var verifiedPart: File? = null
            try {
                withContext(Dispatchers.IO) {
                    // Returns the part file so it can be deleted in finally whether or not the
                    // save succeeds.
                    verifiedPart = downloadToDevice(
                        context,
                        uri,
                        file,
                        onVerifyingStart = { setTransferStatus("Verifica copia salvata in corso") },
                        onProgress = { completed, total ->
                            setTransferProgress(completed, total)
                        },
                        verifyDownloadComplete = { part ->
                            setTransferStatus("Verifica copia completata. Salvataggio in corso")
                            client.verifyDownload(token, part.name, part)
                        },
                        isComplete = { exists -> exists(file.name) },
                        onComplete = { completed = true; skippedExisting = true },
                    )
                }
                if (skippedExisting) {
                    setFileMessage("I file sono già presenti nella cartella")
                    return@launch
                }
                // Set only after verification and saving returned without throwing; any earlier
                // failure leaves it false and removes the target.
                completed = true
                setFileMessage("Salvato sul dispositivo: ${file.name} • copia verificata")
                receivedPhoneFiles = receivedPhoneFiles + ReceivedPhoneFile(file.name, uri)
                TransferNotifications.completed(getApplication(), false, file.name)
            } catch (error: CancellationException) {
                setFileMessage("Download annullato")
                // Rethrown so the coroutine still ends as cancelled; the message is shown first.
                throw error
            } catch (_: Exception) {
                setFileMessage("Download non completato. Controlla connessione e spazio disponibile.")
            } finally {
                verifiedPart?.delete()
                // Drop the target document when the copy was not confirmed
                if (!completed) runCatching {
                DocumentsContract.deleteDocument(context.contentResolver, uri)
                }
                // Runs on every path, including cancellation and skip, so the busy state never
                // stays on.
                setTransferring(false)
            }
        }
    }

    fun receive(context: Context, tree: Uri, files: List<PcFile>) {
        receivePcFolder(context, tree.toString(), files)
    }

    fun receiveIntoFolder(context: Context, path: String, files: List<PcFile>) {
        if (!canBrowsePhone(context)) {
            setFileMessage("Consenti lettura e scrittura dei file nelle impostazioni Android.")
            return
        }
        receivePcFolder(context, path, files)
    }

    fun rejectIncomingOffer(id: String) {
        val client = this.client ?: return
        val token = sessionToken ?: return
        if (incomingPhoneOffer?.id != id) return
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { client.rejectOffer(token, id) }
                // Checked again because the offer may have been replaced while the request was
                // running.
                if (incomingPhoneOffer?.id == id) setIncomingPhoneOffer(null)
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                setFileMessage("Richiesta non aggiornata. Controlla la connessione e riprova.")
            }
        }
    }

    fun acceptIncomingOffer(id: String, destination: String) {
        val offer = incomingPhoneOffer?.takeIf { it.id == id } ?: return
        if (destination.isBlank()) return
        val pinnedPcFingerprint = activeInvite?.fingerprint.orEmpty()
        // The same destination fills both folder fields, and scoped = false marks this grant as
        // the unscoped path.
        receiveGrantedOffer(offer, PhoneFolderGrant("legacy", pinnedPcFingerprint, offer.pc, destination, destination), scoped = false)
    }

    var copyDiffPrompt by mutableStateOf<PhoneDiffPrompt?>(null)

}
