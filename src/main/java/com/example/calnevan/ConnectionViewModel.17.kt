package com.example.calnevan

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.calnevan.shared.PairingInvite
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ConnectionViewModel(application: Application) : AndroidViewModel(application) {
    private var client: PairingClient? = null
    private var activeInvite: PairingInvite? = null
    private var sessionToken: String? = null

    fun declinePhoneFolder(requestId: String) {
        val activeClient = client ?: return
        val activeSessionToken = sessionToken ?: return

        viewModelScope.launch {
            // Failures are ignored, so the prompt is cleared even if the decline call fails.
            runCatching {
                withContext(Dispatchers.IO) {
                    activeClient.declinePhoneFolder(
                        sessionToken = activeSessionToken,
                        requestId = requestId,
                    )
                }
            }

            if (phoneAccessPrompt?.id == requestId) {
                phoneAccessPrompt = null
            }
        }
    }


    fun allowPhoneFolder(requestId: String, destination: String) {
        val request = phoneAccessPrompt?.takeIf { it.id == requestId } ?: return
        val activeClient = client ?: return
        val activeSessionToken = sessionToken ?: return
        val activeInvite = activeInvite ?: return
        val fingerprint = activeInvite.fingerprint ?: return
        if (grantingPhoneFolder || destination.isBlank()) return

        viewModelScope.launch {
            grantingPhoneFolder = true
            fileMessage = ""
            try {
                val grants = withContext(Dispatchers.IO) {
                    val labelBase = request.displayName.trim().ifBlank {
                        getApplication<Application>().getString(R.string.phone_unnamed_device_label)
                    }
                    val baseId = "${fingerprint.replace(":", "")}|${destination.lowercase()}"
                    // The id is the sum of the character codes of baseId, so it depends on the
                    // fingerprint and destination only. For example "ab|x" gives 97+98+124+120 =
                    // 439.
                    val generatedId = baseId.sumOf { it.code.toLong() }.toString()
                    val grant = PhoneFolderGrant(
                        id = generatedId,
                        deviceLabel = labelBase,
                        path = destination,
                        mode = PhoneAccessMode.MANAGED_FOLDER,
                        enabled = true,
                        fingerprint = fingerprint,
                    )
                    // Any grant with the same id and fingerprint is dropped before the new one is
                    // appended, so allowing a folder again replaces it instead of duplicating it.
                    phoneFolderGrants.filterNot { it.id == grant.id && it.fingerprint == fingerprint } + grant
                }
                phoneFolderGrants = grants
                withContext(Dispatchers.IO) {
                    activeClient.replacePhoneFolderGrants(
                        sessionToken = activeSessionToken,
                        grants = grants.filter { it.fingerprint == fingerprint }.sortedBy { it.id },
                    )
                }

                // Clears the prompt only if it is still this request, so a newer prompt is kept.
                if (phoneAccessPrompt?.id == requestId) {
                    phoneAccessPrompt = null
                }
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (error: Exception) {
                fileMessage =
                    "Cartella non autorizzata. Controlla i permessi Android e la connessione."
            } finally {
                grantingPhoneFolder = false
            }
        }
    }

    /**
     * Throws IllegalStateException unless an enabled grant matches folderId and the current
     * invite's fingerprint.
     */
    private fun ensurePhoneFolder(folderId: String) {
        check(
            phoneFolderGrants.any {
                it.id == folderId && it.enabled && it.fingerprint == activeInvite?.fingerprint
            },
        ) { "Permesso revocato" }
    }

}
