package com.example.calnevan

import android.app.Application
import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.calnevan.shared.StorageSpacePolicy
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// This file shows part of the ConnectionViewModel class. This part deals with checking
// free space before a phone transfer, and with refreshing, dismissing, removing and
// enabling phone folder grants. The members below are declared in other parts and are used here:
//   var phoneFolderGrants: List<PhoneFolderGrant> (private set)
//   var receivedPhoneFiles: List<ReceivedPhoneFile> (internal set)
//   var storageSpacePrompt: PhoneSpacePrompt? (internal set)
class ConnectionViewModel(application: Application) : AndroidViewModel(application) {
    private val phoneGrantStore = PhoneFolderGrantStore(application)

    // Verifica lo spazio libero a destinazione prima di un trasferimento; se non
    // basta, mostra storageSpacePrompt e attende la risposta dell'utente.
    internal suspend fun ensurePhoneSpace(
        context: Context,
        destination: String,
        size: Long,
        temporary: Long = 0L,
    ) {
        require(size >= 0)
        // The cache is measured only when a temporary copy is needed. Long.MAX_VALUE keeps the
        // cache checks below from blocking.
        val cacheFree = if (temporary > 0L) {
            android.os.StatFs(context.cacheDir.absolutePath).availableBytes
        } else {
            Long.MAX_VALUE
        }
        // Destinazione sulla memoria principale (la stessa della cache temporanea)?
        val onPrimaryStorage = runCatching {
            if (destination.startsWith("content:")) {
                val uri = Uri.parse(destination)
                val id: String? = runCatching { DocumentsContract.getTreeDocumentId(uri) }
                    .getOrElse { DocumentsContract.getDocumentId(uri) }
                id!!.startsWith("primary:")
            } else {
                val root = java.io.File(
                    if (destination.startsWith("file:")) {
                        Uri.parse(destination).path!!
                    } else {
                        destination
                    },
                ).canonicalPath
                val rootPath = java.io.File(phoneRoot()).canonicalPath
                val appStorage = context.cacheDir.parentFile!!.canonicalPath
                // Matching on the "/" boundary keeps "/ab" from counting as inside "/a".
                root == rootPath || root.startsWith("$rootPath/") ||
                    root == appStorage || root.startsWith("$appStorage/")
            }
        }.getOrDefault(false)
        // The temporary copy uses the destination's space only when both are on primary storage.
        val reserve = if (onPrimaryStorage) temporary else 0L
        // If the cache cannot hold the temporary copy, the transfer is blocked whatever the
        // destination has free.
        val available = if (cacheFree <= temporary) {
            cacheFree
        } else {
            // A failed query gives -1, which StorageSpacePolicy.decide receives unchanged.
            runCatching { phoneAvailableBytes(context, destination) }.getOrDefault(-1L)
        }
        val decision = if (cacheFree <= temporary) {
            StorageSpacePolicy.Decision.BLOCK
        } else {
            StorageSpacePolicy.decide(available, size, reserve)
        }
        if (decision == StorageSpacePolicy.Decision.OK) return
        val prompt = PhoneSpacePrompt(
            needed = size,
            available = available,
            temporary = temporary,
            canForce = decision == StorageSpacePolicy.Decision.WARN,
        )
        withContext(Dispatchers.Main) {
            storageSpacePrompt = prompt
        }
        try {
            // A refusal throws CancellationException, so the caller's coroutine ends as cancelled
            // rather than failing.
            if (!prompt.answer.await()) throw CancellationException("Trasferimento annullato")
            // Only a WARN prompt may be forced; accepting a BLOCK prompt still throws here.
            check(prompt.canForce)
            // Space is measured again because it may have changed while the prompt was waiting,
            // and the margin must stay strictly above the reserve.
            val actualAvailable = phoneAvailableBytes(context, destination)
            check(
                actualAvailable - size > reserve &&
                    (temporary == 0L ||
                        android.os.StatFs(context.cacheDir.absolutePath).availableBytes >
                            temporary),
            ) { "Spazio insufficiente" }
        } finally {
            // NonCancellable lets the prompt be cleared even when the wait was cancelled. The
            // identity check leaves a newer prompt in place.
            withContext(NonCancellable + Dispatchers.Main) {
                if (storageSpacePrompt === prompt) {
                    storageSpacePrompt = null
                }
            }
        }
    }

    fun refreshPhoneDestination() {
        phoneFolderGrants = phoneGrantStore.load()
    }

    fun dismissReceivedFiles() {
        receivedPhoneFiles = emptyList()
    }

    fun removePhoneFolderGrant(id: String) {
        // Aggiorna subito l'UI (rimozione ottimistica) e salva la nuova lista.
        // I lambda asincroni usano l'istantanea calcolata qui, non
        // phoneFolderGrants.
        val updated = phoneFolderGrants.filterNot { it.id == id }
        phoneGrantStore.save(updated)
        phoneFolderGrants = updated
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                phoneGrantStore.save(updated)
            }
        }
    }

    fun setPhoneFolderEnabled(id: String, enabled: Boolean) {
        // Aggiorna subito l'UI (interruttore reattivo) e poi salva su disco
        // fuori dal main thread.
        phoneFolderGrants = phoneFolderGrants.map {
            if (it.id == id) it.copy(enabled = enabled) else it
        }
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                phoneGrantStore.save(phoneFolderGrants)
            }
        }
    }
}
