package com.example.calnevan

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun LocalShareFolderDialog(
    initial: String,
    onDismiss: () -> Unit,
    onChoose: (String) -> Unit
) {
    val context = LocalContext.current
    val root = remember { File(phoneRoot()).canonicalFile }
    var path by remember {
        // Starts in the requested folder when it resolves to a readable share directory; any
        // failure there falls back to the app root rather than leaving the dialog without a path.
        mutableStateOf(runCatching { readablePhoneShareDirectory(initial).absolutePath }.getOrElse { root.absolutePath })
    }
    var folders by remember { mutableStateOf<List<PhoneFile>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf(false) }
    // Reload the folder list whenever the shown path changes.
    LaunchedEffect(path) {
        loading = true
        error = false
        try {
            // Listing runs on the IO dispatcher so disk access stays off the UI thread; a failure
            // empties the list and shows the error text.
            folders = withContext(Dispatchers.IO) { loadFoldersIn(context, path) }
        } catch (_: Exception) {
            folders = emptyList()
            error = true
        } finally {
            loading = false
        }
    }
    // Confirm stays disabled while a listing is loading or after it failed, so only a folder that
    // was just listed can be chosen.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onChoose(path) }, enabled = !loading && !error) { Text(appText("Usa questa", "Use this")) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(appText("Annulla", "Cancel")) } },
        title = { Text(appText("Scegli cartella all'interno dell'app", "Choose folder inside the app")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(path)
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    TextButton(onClick = { path = root.absolutePath }) { Text(appText("All'interno dell'app", "Inside the app")) }
                    // Up is hidden at the root; a path with no parent also falls back to the root.
                    if (path != root.absolutePath) TextButton(onClick = { path = File(path).parentFile?.absolutePath ?: root.absolutePath }) { Text(appText("Su", "Up")) }
                }
                if (loading) CircularProgressIndicator(Modifier.size(24.dp))
                if (error) Text(appText("Cartella non leggibile. Scegline un’altra.","Folder cannot be read. Choose another one."), color = MaterialTheme.colorScheme.error)
                LazyColumn(Modifier.fillMaxWidth().heightIn(max = 320.dp)) {
                    folderRows(folders) { path = it }
                }
            }
        },
    )
}
