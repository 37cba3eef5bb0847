package com.example.calnevan

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Asks the user to pick a folder for received files when the default one could not be created.
@Composable
fun PhoneDestinationSetupDialog(model: ConnectionViewModel) {
    val context = LocalContext.current
    // Starts false, so nothing shows until the check completes.
    var needsSetup by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        // The check touches storage, so it runs on the IO dispatcher. Keyed on Unit, it runs once
        // each time this dialog enters composition, not on every recomposition.
        needsSetup = withContext(Dispatchers.IO) { phoneDestinationCheck(context) }
    }
    // A null uri means the picker was cancelled. The dialog stays as it was.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) {
            // A failed save leaves the dialog open with the error line so another folder can be
            // picked. Only a successful save refreshes the model and closes it.
            runCatching { PhoneReceiveDestination.save(context, uri) }
                .onSuccess { model.refreshPhoneDestination(); needsSetup = false }
                .onFailure { failed = true }
        }
    }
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
