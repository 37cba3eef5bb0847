/*
 * Compose screens for phone folder access: a dialog answering a computer's request to read phone
 * folders, a card listing the grants already given with confirm-before-remove, an in-app browser
 * over shared storage, and a setup dialog shown when no folder for received files can be prepared.
 * State comes from ConnectionViewModel (phoneAccessPrompt, grantingPhoneFolder, phoneFolderGrants,
 * fileMessage), and choices go back through its allowPhoneFolder, declinePhoneFolder,
 * removePhoneFolderGrant and refreshPhoneDestination methods. A destination is either an absolute
 * file path, chosen in the local browser when canBrowsePhone allows it, or a document-tree URI
 * from the system picker that PhoneReceiveDestination saves and labels. manageFiles sends the user
 * to Android's storage permission screens when shared storage cannot be read.
 */
package com.example.calnevan

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Shows the access prompt for the model's pending request. The user can pick or change the read
 * folder, or open storage settings first for root-read requests. Allow sends the request id and
 * the current destination string to the model, and Close or dismissal declines it; both are
 * blocked while grantingPhoneFolder is true.
 */
@Composable
fun PhoneFolderAccessDialog(model: ConnectionViewModel) {
    val context = LocalContext.current
    // With no pending prompt nothing is drawn, so the model clearing phoneAccessPrompt is what
    // closes this dialog.
    val request = model.phoneAccessPrompt ?: return

    // Keyed on request.id so a new request resets the destination, the chooser flag and the error.
    // Start value: a root-read request with readScope "Download" gets <phone root>/Download, any
    // other root-read gets the phone root, otherwise the public Downloads path if storage is
    // browsable, else the saved receive destination, which may be blank and then keeps Allow
    // disabled.
    var destination by remember(request.id) {
        mutableStateOf(if (request.rootRead) {
            if (request.readScope == "Download") File(phoneRoot(), "Download").absolutePath else phoneRoot()
        } else if (canBrowsePhone(context)) {
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).absolutePath
        } else PhoneReceiveDestination.load(context)) }
    var choosingLocal by remember(request.id) { mutableStateOf(false) }
    var error by remember(request.id) { mutableStateOf(false) }
    // The permission result is ignored; access is checked again through canBrowsePhone when the
    // dialog is composed.
    val storagePermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { }
    // A cancelled picker returns null and changes nothing. A saved tree URI becomes the
    // destination as a URI string; if saving throws, the error text is shown and the old
    // destination stays.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) runCatching { PhoneReceiveDestination.save(context, uri) }.onSuccess {
            destination = uri.toString(); error = false
        }.onFailure { error = true }
    }

    // While browsing, the local chooser replaces the alert. Dismissing it keeps the old
    // destination; choosing stores the absolute path and clears any picker error.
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
    AlertDialog(
        onDismissRequest = { if (!model.grantingPhoneFolder) model.declinePhoneFolder(request.id) },
        confirmButton = {
            TextButton(
                enabled = destination.isNotBlank() && !model.grantingPhoneFolder,
                onClick = {
                    model.allowPhoneFolder(
                        request.id,
                        destination
                    )
                }
            ) {
                Text(appString(R.string.phone_folder_allow_always))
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
                // Root-read requests get a read-only explanation worded by scope, "Download" or
                // all shared storage; other requests use the resource message with the computer's
                // name.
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
                // Blank destinations show the choose-folder prompt; others go through
                // PhoneReceiveDestination.label, which also handles content URIs.
                val readTarget = if (destination.isBlank()) appString(R.string.phone_offer_choose_folder)
                else PhoneReceiveDestination.label(context, destination)
                Text(appText("Lettura: ", "Read: ") + readTarget)
                if (!request.rootRead) {
                    // The write target is the saved receive destination, not the read folder
                    // chosen above, and falls back to the fixed Download/SynchMyFiles text when
                    // nothing is saved.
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
                // A root-read request cannot be served without storage access, so the user is sent
                // to grant it and then returns to tap Allow.
                if (request.rootRead && !canBrowsePhone(context)) {
                    Text(appText("Prima consenti l’accesso ai file nelle impostazioni Android, poi torna qui e premi Consenti sempre.", "First allow file access in Android settings, then return here and tap Always allow."))
                    TextButton(
                        onClick = { manageFiles(context, storagePermission) }
                    ) { Text(appString(R.string.grant_file_access)) }
                }
                // Only the system picker sets this flag, when saving its URI fails.
                if (error) Text(
                    appText("Scegli una posizione dove creare la cartella SynchMyFiles.", "Choose a location to create the SynchMyFiles folder."),
                    color = MaterialTheme.colorScheme.error
                )
                // The file message is shown only when it equals this exact Italian text, so other
                // model messages never appear in this dialog.
                if (model.fileMessage == "Cartella non autorizzata. Controlla i permessi Android e la connessione.")
                    FileOperationMessage(model)
            }
        }
    )
}

/*
 * PhoneFolderPermissionsCard lists the phone folder grants grouped by computer
 * and offers a dialog to remove one grant.
 */

@Composable
fun PhoneFolderPermissionsCard(model: ConnectionViewModel) {
    // The context is needed for MacDisplayIds and PhoneReceiveDestination labels below.
    val context = LocalContext.current
    // With no grants the card and any pending removal dialog are not drawn at all.
    if (model.phoneFolderGrants.isEmpty()) {
        return
    }
    // Holds the grant waiting for confirmation; null means no dialog. Remove, Cancel and dismissal
    // all reset it to null, and only Remove calls the model.
    val pendingRemoval = remember {
        mutableStateOf<PhoneFolderGrant?>(null)
    }
    pendingRemoval.value?.let { grant ->
        AlertDialog(
            onDismissRequest = { pendingRemoval.value = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        model.removePhoneFolderGrant(grant.id)
                        pendingRemoval.value = null
                    }
                ) {
                    Text(appText("Rimuovi", "Remove"))
                }
            },
            dismissButton = {
                TextButton(onClick = { pendingRemoval.value = null }) {
                    Text(appText("Annulla", "Cancel"))
                }
            },
            title = {
                Text(appText("Rimuovere l'accesso?", "Remove access?"))
            },
            text = {
                val pcToUse =
                    grant.pc
                        .takeIf { Regex("(?:Mac|PC) \\(\\d{3}\\)").matches(it) }
                        ?: "Mac (${MacDisplayIds.get(context, grant.fingerprint)})"
                val destinationToUse =
                    if (grant.destination.startsWith("content:")) {
                        // Grants stored as content URIs show their saved label, since the raw URI
                        // is not readable; file-path grants show the path itself.
                        grant.label
                    } else {
                        grant.destination
                    }
                Text(
                    appText(
                        "Vuoi rimuovere la possibilità di accesso a questa cartella per $pcToUse?" +
                            "\n\n$destinationToUse\n\nI file saranno conservati.",
                        "Do you want to remove access to this folder for $pcToUse?" +
                            "\n\n$destinationToUse\n\nFiles will be kept."
                    )
                )
            }
        )
    }
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // groupBy keeps fingerprints in the order they first appear and grants in list order
            // inside each group, so the card follows the model's ordering.
            for ((fp, grants) in model.phoneFolderGrants.groupBy { it.fingerprint }) {
                // The name is taken from the first grant of each group and kept only if it matches
                // exactly "Mac (NNN)" or "PC (NNN)" with three digits, e.g. "PC (042)". Otherwise,
                // as with "PC (42)", a "Mac (…)" name is built from the fingerprint.
                val pc = grants.first().pc
                val label =
                    pc
                        .takeIf { Regex("(?:Mac|PC) \\(\\d{3}\\)").matches(it) }
                        ?: "Mac (${MacDisplayIds.get(context, fp)})"
                Text(
                    appText("$label ha accesso a:", "$label has access to:"),
                    style = MaterialTheme.typography.titleMedium
                )
                for (grant in grants) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.Top
                    ) {
                        Checkbox(
                            checked = grant.enabled,
                            // Toggling the checkbox asks for confirmation before removing the grant
                            onCheckedChange = { pendingRemoval.value = grant }
                        )
                        Column(
                            modifier = Modifier
                                .weight(1f)
                                .padding(top = 8.dp),
                            verticalArrangement = Arrangement.Top
                        ) {
                            val destinationToUse =
                                if (grant.destination.startsWith("content:")) {
                                    grant.label
                                } else {
                                    grant.destination
                                }
                            Text(destinationToUse)
                            // Read-only grants say so; writable ones show where incoming files go,
                            // labelled by writeLabel from writeDestination.
                            if (grant.readOnly) {
                                Text(
                                    appText("Sola lettura", "Read only"),
                                    style = MaterialTheme.typography.bodySmall
                                )
                            } else {
                                Text(
                                    appText("Invii: ", "Incoming files: ") +
                                        PhoneReceiveDestination.writeLabel(context, grant.writeDestination),
                                    style = MaterialTheme.typography.bodySmall
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * In-app folder browser over phone storage that starts at initial when readablePhoneShareDirectory
 * accepts it, or at the phone root otherwise. Tapping a folder moves into it, and the
 * Inside-the-app and Up buttons move back out. onChoose receives the shown absolute path, and only
 * once its listing has loaded without error.
 */
@Composable
fun LocalShareFolderDialog(
    initial: String,
    onDismiss: () -> Unit,
    onChoose: (String) -> Unit
) {
    val context = LocalContext.current
    // Canonical form of the phone root, remembered once, used as the fallback start and as the
    // position where Up is hidden.
    val root = remember { File(phoneRoot()).canonicalFile }
    var path by remember {
        // If initial is blank, unreadable or rejected, the browser opens at the root instead of
        // failing.
        mutableStateOf(runCatching { readablePhoneShareDirectory(initial).absolutePath }.getOrElse { root.absolutePath })
    }
    var folders by remember { mutableStateOf<List<PhoneFile>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf(false) }
    // Reload the folder list whenever the shown path changes.
    LaunchedEffect(path) {
        loading = true
        error = false
        // Listing runs on the IO dispatcher. Any exception empties the list and sets error, which
        // keeps Use this disabled until a readable folder is shown.
        try {
            folders = withContext(Dispatchers.IO) { loadFoldersIn(context, path) }
        } catch (_: Exception) {
            folders = emptyList()
            error = true
        } finally {
            loading = false
        }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onChoose(path) }, enabled = !loading && !error) { Text(appText("Usa questa", "Use this")) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(appText("Annulla", "Cancel")) } },
        title = { Text(appText("Scegli cartella all'interno dell'app", "Choose folder inside the app")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(path)
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    // Jumps back to the root; because path is the LaunchedEffect key, changing it
                    // reloads the list.
                    TextButton(onClick = { path = root.absolutePath }) { Text(appText("All'interno dell'app", "Inside the app")) }
                    // Up is hidden at the root. A path with no parent falls back to the root
                    // rather than to null.
                    if (path != root.absolutePath) TextButton(onClick = { path = File(path).parentFile?.absolutePath ?: root.absolutePath }) { Text(appText("Su", "Up")) }
                }
                if (loading) CircularProgressIndicator(Modifier.size(24.dp))
                if (error) Text(appText("Cartella non leggibile. Scegline un’altra.","Folder cannot be read. Choose another one."), color = MaterialTheme.colorScheme.error)
                LazyColumn(Modifier.fillMaxWidth().heightIn(max = 320.dp)) {
                    // Opening a folder only sets path; the LaunchedEffect above does the reload.
                    folderRows(folders) { path = it }
                }
            }
        },
    )
}

// Asks the user to pick a folder for received files when the default one could not be created.
@Composable
fun PhoneDestinationSetupDialog(model: ConnectionViewModel) {
    // needsSetup starts false, so nothing shows until the background check says a folder must be
    // chosen.
    val context = LocalContext.current
    var needsSetup by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf(false) }
    // Runs once each time this dialog enters composition. The IO dispatcher is used because
    // preparing the destination may create folders.
    LaunchedEffect(Unit) {
        needsSetup = withContext(Dispatchers.IO) { phoneDestinationCheck(context) }
    }
    // On a saved URI the model reloads its destination and the dialog closes. If saving throws,
    // the dialog stays open with an error so another place can be picked; a cancelled picker
    // changes nothing.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) {
            runCatching { PhoneReceiveDestination.save(context, uri) }
                .onSuccess { model.refreshPhoneDestination(); needsSetup = false }
                .onFailure { failed = true }
        }
    }
    // Cancel or dismissal only hides the dialog for now; the check runs again when this composable
    // is next composed.
    if (needsSetup) {
        AlertDialog(
            onDismissRequest = { needsSetup = false },
            confirmButton = { TextButton(onClick = { picker.launch(null) }) { confirmLabel() } },
            dismissButton = { TextButton(onClick = { needsSetup = false }) { cancelLabel() } },
            title = { dialogTitle() },
            text = { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(appText(
                    "Non è stato possibile creare automaticamente Download/SynchMyFiles. Scegli dove creare la cartella SynchMyFiles. Useremo questa posizione per i file ricevuti.",
                    "Download/SynchMyFiles could not be created automatically. Choose where to create the SynchMyFiles folder. We will use this location for received files."))
                if (failed) Text(appText("Impossibile creare la cartella qui. Scegli un’altra posizione.", "Unable to create the folder here. Choose another location."), color = MaterialTheme.colorScheme.error)
            } }
        )
    }
}

// Small state helpers for the phone destination setup dialog:
// reading and writing the "needed" and "error" flags that the dialog keeps in mutable state.
private fun readNeeded(neededState: MutableState<Boolean>): Boolean = neededState.value

private fun writeNeeded(neededState: MutableState<Boolean>, value: Boolean) {
    neededState.value = value
}

private fun readError(errorState: MutableState<Boolean>): Boolean = errorState.value

private fun writeError(errorState: MutableState<Boolean>, value: Boolean) {
    errorState.value = value
}

// Sends the user to Android's all-files access setting (Android 11+), or asks for the storage
// permissions on older versions. The caller re-checks access with canBrowsePhone.
internal fun manageFiles(context: Context, legacyAccess: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>) {
    // Android 11 (API R) and later use the all-files access settings screen for this package.
    // Earlier versions ask for read and write storage permissions through the caller's launcher,
    // whose result handler decides what happens next.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        context.startActivity(Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:${context.packageName}")))
    } else {
        legacyAccess.launch(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE))
    }
}

// Subfolders of a readable share directory, by name. Throws when the path cannot be listed.
private fun loadFoldersIn(context: Context, path: String): List<PhoneFile> =
    phoneFiles(readablePhoneShareDirectory(path).absolutePath).filter { it.directory }.sortedBy { it.name.lowercase() }

// One row per folder; a tap opens that folder in the chooser.
private fun LazyListScope.folderRows(folders: List<PhoneFile>, onOpen: (String) -> Unit) {
    // folder.uri.path is passed as the new path, or an empty string when the URI has no path.
    items(folders) { folder ->
        TextButton(onClick = { onOpen(folder.uri.path.orEmpty()) }, modifier = Modifier.fillMaxWidth()) {
            Text(folder.name, modifier = Modifier.fillMaxWidth(), maxLines = 1)
        }
    }
}

// True when no receive folder could be prepared, so the user has to choose one.
private fun phoneDestinationCheck(context: Context): Boolean =
    runCatching { PhoneReceiveDestination.prepare(context) }.isFailure || PhoneReceiveDestination.load(context).isBlank()

/**
 * Text of the setup dialog's confirm button, which opens the system folder picker.
 */
@Composable
private fun confirmLabel() = Text(appString(R.string.phone_offer_choose_folder))

/**
 * Cancel label for the setup dialog.
 */
@Composable
private fun cancelLabel() = Text(appText("Annulla", "Cancel"))

/**
 * Title of the setup dialog, which is about the folder for received files.
 */
@Composable
private fun dialogTitle() = Text(appText("Cartella per i file ricevuti", "Folder for received files"))
