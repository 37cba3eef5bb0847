/*
 * Renders one card from the model's backup state and its starting flag. A title is picked from
 * four cases, and while the backup is starting or running a determinate or indeterminate bar is
 * shown. Byte counts appear only once a total is known. While the backup runs without notification
 * permission, a prompt appears, and the launcher's result writes the remembered flag so the prompt
 * hides after a grant. Whether the monitor button exists depends only on onMonitor being passed.
 */
package com.example.calnevan

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/**
 * State of the PC backup, from its start to its outcome. Nothing is drawn while no backup is known.
 * onMonitor, when given, adds the button that opens the monitor screen.
 */
@Composable
internal fun BackupProgressCard(model: ConnectionViewModel, onMonitor: (() -> Unit)? = null) {
    val backup = model.backup
    // backupStarting keeps the card visible before the PC has reported anything, while status is
    // still none.
    if (!model.backupStarting && backup.status == "none") return
    val context = LocalContext.current
    // Notifications carry the outcome when the app is closed, so they are offered while a backup
    // runs and the permission is missing (Android 13 and later).
    val notificationsAllowed = remember {
        // Read once when the card enters composition; a grant made later in system settings is
        // seen only when the card is composed anew.
        mutableStateOf(Build.VERSION.SDK_INT < 33 || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
    }
    val notificationPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        // it is the grant result, so a denial leaves the prompt in place.
        notificationsAllowed.value = it
    }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                when {
                    model.backupStarting -> appText("Avvio backup…", "Starting backup…")
                    backup.running -> appText("Backup PC in corso", "PC backup in progress")
                    backup.status == "complete" -> appText("Backup verificato", "Backup verified")
                    else -> appText("Backup non completato", "Backup not completed")
                },
                style = MaterialTheme.typography.titleMedium
            )
            if (model.backupStarting || backup.running) {
                Text(
                    appText(
                        "Il PC esegue il backup. Puoi uscire dall’app e tornare a monitorarlo.",
                        "The PC is running the backup. You can leave the app and come back to monitor it."
                    ),
                    style = MaterialTheme.typography.bodySmall
                )
                // An unknown percent (-1) gives an indeterminate bar.
                if (backup.running && backup.percent >= 0) {
                    // Example: a percent of 42 gives a progress of 0.42.
                    LinearProgressIndicator(progress = { backup.percent / 100f }, modifier = Modifier.fillMaxWidth())
                } else {
                    // While starting, percent is never looked at, so the bar is always
                    // indeterminate.
                    LinearProgressIndicator(Modifier.fillMaxWidth())
                }
            }
            // The phone's own status (offline, cancel requested) wins over the PC's message.
            val status = backup.statusMessage.ifBlank { backup.message }
            if (status.isNotBlank()) Text(status, style = MaterialTheme.typography.bodySmall)
            // A zero total hides the line, so an unknown size never shows as 0 / 0.
            if (backup.total > 0L) {
                Text("${transferSize(backup.bytes)} / ${transferSize(backup.total)}", style = MaterialTheme.typography.bodySmall)
            }
            if (backup.running && !notificationsAllowed.value) {
                Text(
                    appText(
                        "Consenti le notifiche per ricevere l’esito del backup sul telefono.",
                        "Allow notifications to get the backup result on your phone."
                    ),
                    style = MaterialTheme.typography.bodySmall
                )
                TextButton(onClick = { notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS) }) {
                    Text(appText("Attiva notifiche", "Turn on notifications"))
                }
            }
            onMonitor?.let {
                OutlinedButton(onClick = it) { Text(appText("Monitora backup", "Monitor backup")) }
            }
        }
    }
}
