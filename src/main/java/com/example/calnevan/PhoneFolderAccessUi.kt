package com.example.calnevan

import android.os.Environment
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.io.File

@Composable
fun PhoneFolderAccessDialog(model: ConnectionViewModel) {
    val context = LocalContext.current
    // With no pending prompt, nothing is drawn.
    val request = model.phoneAccessPrompt ?: return

    // State is keyed to request.id, so a new prompt resets the choice. Root reads start at the
    // phone root, or its Download folder for a "Download" scope. Other prompts start at public
    // Downloads when the phone is browsable, else at the saved destination.
    var destination by remember(request.id) {
        mutableStateOf(if (request.rootRead) {
            if (request.readScope == "Download") File(phoneRoot(), "Download").absolutePath else phoneRoot()
        } else if (canBrowsePhone(context)) {
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).absolutePath
        } else PhoneReceiveDestination.load(context)) }
    var choosingLocal by remember(request.id) { mutableStateOf(false) }
    var error by remember(request.id) { mutableStateOf(false) }
    // The result is ignored; access is checked again through canBrowsePhone when the dialog is
    // drawn.
    val storagePermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { }
    // A cancelled picker returns null and changes nothing. If saving fails, the old destination
    // stays and the error text is shown.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) runCatching { PhoneReceiveDestination.save(context, uri) }.onSuccess {
            destination = uri.toString(); error = false
        }.onFailure { error = true }
    }

    // Returning here keeps the folder browser and this dialog from showing at the same time.
    if (choosingLocal) {
        LocalShareFolderDialog(destination,
            { choosingLocal = false },
            { chosen ->
                destination = chosen
                error = false
                choosingLocal = false
            })
        return
    }

    // Dismissal is ignored while a grant is in flight, so an approval cannot be cancelled halfway.
    // Root reads approve with an empty destination, because only the scope matters.
    AlertDialog(
        onDismissRequest = { if (!model.grantingPhoneFolder) model.declinePhoneFolder(request.id) },
        confirmButton = {
            TextButton(
                enabled = destination.isNotBlank() && !model.grantingPhoneFolder,
                onClick = {
                    model.approvePhoneFolder(
                        request.id,
                        if (request.rootRead) "" else destination
                    )
                }
            ) {
                Text(appString(R.string.phone_folder_always_allow))
            }
        },
        dismissButton = {
            TextButton(
                enabled = !model.grantingPhoneFolder,
                onClick = { model.declinePhoneFolder(request.id) }
            ) { Text("Chiudi", fontWeight = FontWeight.SemiBold) }
        },
        title = { Text(appString(R.string.phone_folder_access_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    if (request.rootRead) {
                        val scope = if (request.readScope == "Download")
                            "Download e le sue sottocartelle"
                        else
                            "la memoria condivisa del telefono e le sue cartelle"
                        val scopeEn = if (request.readScope == "Download")
                            "Download and its subfolders"
                        else
                            "shared phone storage and its folders"
                        appText(
                            "${request.pc} richiede di leggere $scope. " +
                                "Questo consenso è di sola lettura e puoi revocarlo dalla Home. " +
                                "Le cartelle protette da Android restano escluse.",
                            "${request.pc} requests read access to $scopeEn. " +
                                "This permission is read-only and can be revoked from Home. " +
                                "Android-protected folders remain excluded."
                        )
                    }
                    else appString(R.string.phone_folder_access_message, request.pc)
                )
                val readTarget = if (destination.isBlank()) appString(R.string.phone_offer_choose_folder)
                else PhoneReceiveDestination.label(context, destination)
                Text(appText("Lettura: ", "Read: ") + readTarget)
                if (!request.rootRead) {
                    // The write label comes from the saved destination, not the current choice,
                    // and falls back to Download/SynchMyFiles when none is saved.
                    val writeTarget = PhoneReceiveDestination.load(context).takeIf { it.isNotBlank() }
                        ?.let { PhoneReceiveDestination.writeLabel(context, it) } ?: "Download/SynchMyFiles"
                    Text(appText("Scrittura: $writeTarget e le sue sottocartelle.", "Write: $writeTarget and its subfolders."))
                }
                TextButton(
                    enabled = !model.grantingPhoneFolder,
                    onClick = {
                        // Local browsing when the phone storage is readable, otherwise the system folder picker.
                        if (request.rootRead || canBrowsePhone(context)) choosingLocal = true else picker.launch(null)
                    }
                ) {
                    Text(
                        if (destination.isBlank()) appString(R.string.phone_offer_choose_folder)
                        else appText("Cambia cartella", "Change folder")
                    )
                }
                // Root reads need file access in Android settings before the local browser can
                // list the phone.
                if (request.rootRead && !canBrowsePhone(context)) {
                    Text(appText("Prima consenti l’accesso ai file nelle impostazioni Android, poi torna qui e premi Consenti sempre.", "First allow file access in Android settings, then return here and tap Always allow."))
                    TextButton(
                        onClick = { manageFiles(context, storagePermission) }
                    ) { Text(appString(R.string.grant_file_access)) }
                }
                if (error) Text(
                    appText("Scegli una posizione dove creare la cartella SynchMyFiles.", "Choose a location to create the SynchMyFiles folder."),
                    color = MaterialTheme.colorScheme.error
                )
                // The message is matched by its exact text, so changing that wording hides it
                // here.
                if (model.fileMessage == "Cartella non autorizzata. Controlla i permessi Android e la connessione.")
                    FileOperationMessage(model)
            }
        }
    )
}
