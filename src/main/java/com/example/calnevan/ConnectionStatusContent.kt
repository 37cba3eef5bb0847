package com.example.calnevan

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Connection status card: the current message in the chosen language, the pairing code to check
 * on the PC and the PC address. Disconnect is offered while connected; a remembered PC that is not
 * connected gets a retry instead.
 */
@Composable
internal fun ConnectionStatusContent(model: ConnectionViewModel, language: MutableState<String>) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(appText("Stato del collegamento", "Connection status"), style = MaterialTheme.typography.titleLarge)
            if (model.connected) {
                Text(appText("Connesso", "Connected"), color = AppUiTokens.locationComputer, fontWeight = FontWeight.Bold)
            }
            Text(localizedAppMessage(model.message, language.value))
            // The code is set while the PC has to approve the pairing.
            if (model.code.isNotBlank()) {
                Text(model.code, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
            }
            if (model.host.isNotBlank()) Text(model.host, style = MaterialTheme.typography.bodySmall)
            if (model.connected) {
                OutlinedButton(onClick = ConnectionDisconnectAction(model), enabled = !model.busy) {
                    Text(appText("Disconnetti", "Disconnect"))
                }
            } else if (model.rememberDevice) {
                TextButton(onClick = model::retryConnection, enabled = !model.busy) {
                    Text(if (model.busy) appText("Riconnessione…", "Reconnecting…") else appText("Riconnetti e riprova", "Reconnect and retry"))
                }
            }
        }
    }
}
