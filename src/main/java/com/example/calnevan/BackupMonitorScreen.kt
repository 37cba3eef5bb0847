/*
 * Draws the backup monitor as one scrolling column: a heading, the shared progress card, a cancel
 * button shown only while the backup runs, the file operation message and a button home. The
 * system back gesture and the last button both call onHome, so leaving this screen always goes
 * straight home.
 */
package com.example.calnevan

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Backup monitor: progress and outcome of the PC backup, its cancel, and the way home. */
@Composable
internal fun BackupMonitorScreen(model: ConnectionViewModel, onHome: () -> Unit) {
    // Back is taken over here so the gesture does exactly what the home button does.
    BackHandler(onBack = onHome)
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(
            appText("Monitora backup PC", "Monitor PC backup"),
            color = AppUiTokens.textPrimary,
            style = MaterialTheme.typography.headlineSmall
        )
        // No onMonitor is passed, so the card shows no button leading back to this same screen.
        BackupProgressCard(model)
        // The PC is asked to stop; the monitor keeps polling until it reports the outcome.
        if (model.backup.running) {
            // The button is drawn only while model.backup.running holds, so it disappears once the
            // model reports an outcome.
            OutlinedButton(onClick = model::cancelBackup, modifier = Modifier.fillMaxWidth()) {
                Text(appText("Annulla backup sul PC", "Cancel backup on the PC"))
            }
        }
        FileOperationMessage(model)
        Button(onClick = onHome, modifier = Modifier.fillMaxWidth()) { Text(appText("Torna alla Home", "Back to Home")) }
    }
}
