/*
 * Builds the home card from rememberPhoneAccess, whose allowed flag picks one of two branches.
 * With access, the button launches a settings intent through the access launcher, choosing the
 * page by Android version; without it, both launchers go to requestAccess. The card keeps no state
 * of its own, so what it shows follows the allowed value held by rememberPhoneAccess, and it
 * redraws when that value changes.
 */
package com.example.calnevan

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/**
 * Home card for reading and writing the phone's files. Without access it asks for it; with access
 * it opens the system page where the access is managed or revoked.
 */
@Composable
internal fun FileAccessCard() {
    val context = LocalContext.current
    val phoneAccess = rememberPhoneAccess(context)
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(appText("Accesso ai file del telefono", "Phone file access"), style = MaterialTheme.typography.titleMedium)
            if (phoneAccess.allowed.value) {
                Text(appText("Lettura e scrittura consentite", "Read and write allowed"))
                TextButton(onClick = {
                    // The all-files page exists from Android 11; before it the app's details page
                    // holds the storage permissions.
                    phoneAccess.access.launch(
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            // The package URI opens the page for this app rather than the general
                            // list of apps.
                            Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:${context.packageName}"))
                        } else {
                            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}"))
                        }
                    )
                }) { Text(appText("Gestisci o revoca accesso", "Manage or revoke access")) }
            } else {
                Text(
                    appText(
                        "Consenti lettura e scrittura per inviare i tuoi file e riceverli nelle cartelle del telefono.",
                        "Allow read and write access to send your files and receive them in the phone's folders."
                    ),
                    style = MaterialTheme.typography.bodySmall
                )
                // Both the access launcher and the legacy one are handed over, so requestAccess
                // can use either of them.
                Button(onClick = { requestAccess(context, phoneAccess.access, phoneAccess.legacyAccess) }) {
                    Text(appText("Consenti lettura e scrittura", "Allow read and write"))
                }
            }
        }
    }
}
