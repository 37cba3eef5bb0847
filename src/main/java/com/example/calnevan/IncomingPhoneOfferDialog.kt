/*
 * Renders a confirmation dialog for the offer held in the view model's incomingPhoneOffer, and
 * both accepting and rejecting report back to the model by offer id. The destination folder starts
 * from PhoneReceiveDestination.load and is replaced only after the folder picker's result has been
 * saved there. A receiveAfterChoosing flag lets Receive open the picker first and then accept from
 * inside the picker callback.
 */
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/**
 * Incoming PC-to-phone transfer dialog: shows what the PC is offering and lets the user accept into a
 * chosen SAF folder (remembered as the default) or reject. Shows nothing while no offer is pending.
 */
@Composable
fun IncomingPhoneOfferDialog(model: ConnectionViewModel) {
    val context = LocalContext.current
    // Returning before any state is created means nothing is drawn while no offer is pending.
    val offer = model.incomingPhoneOffer ?: return

    // Keying on offer.id reloads the saved folder and clears the error whenever a different offer
    // arrives.
    var destination by remember(offer.id) { mutableStateOf(PhoneReceiveDestination.load(context)) }
    var destinationError by remember(offer.id) { mutableStateOf(false) }
    // This is kept saveable so the pending accept survives the activity being recreated while the
    // picker is open.
    var receiveAfterChoosing by rememberSaveable(offer.id) { mutableStateOf(false) }

    // Folder picker; a successfully saved tree becomes the destination.
    val treePicker = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocumentTree(),
    ) { tree ->
        if (tree != null) {
            // Saving can throw; on failure the previous destination is kept and the error text is
            // shown.
            runCatching { PhoneReceiveDestination.save(context, tree) }
                .onSuccess {
                    destination = tree.toString()
                    destinationError = false
                    // This runs only when the picker was opened by Receive, so choosing a folder
                    // completes that accept.
                    if (receiveAfterChoosing) model.acceptIncomingOffer(offer.id, destination)
                }
                .onFailure { destinationError = true }
        }
        // The flag is cleared on every outcome, including a cancelled picker where tree is null.
        receiveAfterChoosing = false
    }

    // Dismissing the dialog counts as a rejection.
    AlertDialog(
        onDismissRequest = { model.rejectIncomingOffer(offer.id) },
        title = { Text(appString(R.string.phone_offer_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(appString(R.string.phone_offer_summary, offer.pc, offer.files.size, transferSize(offer.total)))
                Text(offer.files.take(3).joinToString("\n") { it.name })
                // For example, five files show three names and then a "more" line with 2.
                if (offer.files.size > 3) Text(appString(R.string.phone_offer_more, offer.files.size - 3))
                val destinationText = if (destination.isBlank()) appString(R.string.phone_offer_choose_folder)
                else PhoneReceiveDestination.label(context, destination)
                Text(appString(R.string.phone_offer_destination, destinationText))
                // Clearing the flag here means a folder picked from this button never starts the
                // transfer.
                TextButton(onClick = { receiveAfterChoosing = false; treePicker.launch(null) }) {
                    Text(appString(R.string.phone_offer_choose_folder))
                }
                if (destinationError) {
                    Text(appString(R.string.phone_offer_folder_error), color = MaterialTheme.colorScheme.error)
                }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                if (destination.isBlank()) {
                    // With no folder saved, Receive opens the picker instead of accepting.
                    receiveAfterChoosing = true
                    treePicker.launch(null)
                } else {
                    model.acceptIncomingOffer(offer.id, destination)
                }
            }) { Text(appString(R.string.phone_offer_receive)) }
        },
        dismissButton = {
            TextButton(onClick = { model.rejectIncomingOffer(offer.id) }) { Text(appString(R.string.phone_offer_reject)) }
        },
    )
}
