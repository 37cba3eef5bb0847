package com.example.calnevan

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/*
 * PhoneFolderPermissionsCard lists the phone folder grants grouped by computer
 * and offers a dialog to remove one grant.
 */

@Composable
fun PhoneFolderPermissionsCard(model: ConnectionViewModel) {
    val context = LocalContext.current
    // With no grants the card is not drawn at all.
    if (model.phoneFolderGrants.isEmpty()) {
        return
    }
    val pendingRemoval = remember {
        mutableStateOf<PhoneFolderGrant?>(null)
    }
    // A non-null pending grant shows the dialog. Its computer name and folder text follow the same
    // rules as the card rows, so the dialog matches the row that was tapped.
    pendingRemoval.value?.let { grant ->
        AlertDialog(
            onDismissRequest = { pendingRemoval.value = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        model.removePhoneFolderGrant(grant)
                        pendingRemoval.value = null
                    }
                ) {
                    // Confirming removes the grant and then clears the pending grant so the dialog
                    // closes.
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
                val rawPc = grant.pc
                val pcToUse =
                    rawPc
                        ?.takeIf { Regex("(?:Mac|PC) \\(\\d{3}\\)").matches(it) }
                        ?: "Mac (${MacDisplayIds.get(context, grant.fingerprint)})"
                val destinationToUse =
                    if (grant.destination.startsWith("content:")) {
                        // A content: destination is an opaque URI, so its label is shown instead.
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
            // Grouping by fingerprint gives one heading per computer; groupBy keeps each
            // computer's grants in their original list order.
            for ((fp, grants) in model.phoneFolderGrants.groupBy { it.fingerprint }) {
                // The name is taken from the first grant of each group and kept only if it matches
                // exactly "Mac (NNN)" or "PC (NNN)" with three digits, e.g. "PC (042)". Otherwise,
                // as with "PC (42)" or null, a "Mac (…)" name is built from the fingerprint.
                val pc = grants.first().pc
                val label =
                    pc
                        ?.takeIf { Regex("(?:Mac|PC) \\(\\d{3}\\)").matches(it) }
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
                        // Checking a disabled grant also asks for removal. The checkbox never
                        // changes grant.enabled here.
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
                            // Read-only grants take no incoming files, so no write destination is
                            // shown.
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
