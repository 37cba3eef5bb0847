/*
 * Runs a two-sided file browser: PC folders listed through the ConnectionViewModel, and phone
 * folders read from local storage, with `remote` deciding which side is shown. The screen state is
 * held in remembered holders created here. The same holders are passed to BackAction,
 * FilesScreenSurface and FilesScreenActionArea, so their callbacks change what this composable
 * draws. Effects reload the phone folder, dim the action area while a folder loads, bring back and
 * prepare the photo grid, and push visible PC thumbnails forward. Selection keys depend on the
 * side: a PC path, or the file URI string of a phone path.
 */
package com.example.calnevan

import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The files screen. Receive and backup start on the PC's shared folders, send on the phone's
 * storage; after the selection the other side is browsed to choose the destination. All state is
 * held here and shared with the header, the list and the bottom bar.
 */
@Composable
internal fun FilesScreen(
    model: ConnectionViewModel,
    sending: Boolean,
    backup: Boolean,
    defaultGrid: Boolean,
    defaultGridColumns: Int,
    onHome: () -> Unit
) {
    // The context serves the download launcher, the access request and the action area.
    val context = LocalContext.current
    val showSearch = remember { ShowSearchInitial() }
    val search = remember { mutableStateOf("") }
    val selecting = remember { mutableStateOf(false) }
    val suppressPhotoRestore = remember { mutableStateOf(false) }
    // Each open() pushes the current (grid layout, column count) pair here before entering a
    // folder, so the layout used in the parent is kept.
    val viewStack = remember { mutableStateOf(emptyList<Pair<Boolean, Int>>()) }
    val photoGrid = remember { mutableStateOf(false) }
    val photoPreparing = remember { mutableStateOf(false) }
    // Progress counters filled by the preparePhotoGrid callback; the bar shows prepared divided by
    // total.
    val photoPrepared = remember { mutableIntStateOf(0) }
    val photoFailures = remember { mutableIntStateOf(0) }
    val photoTotal = remember { mutableIntStateOf(0) }
    // These are seeded from the parameters only once, because remember has no key; later changes
    // to defaultGrid or defaultGridColumns are not applied here.
    val gridLayout = remember { mutableStateOf(defaultGrid) }
    val gridColumns = remember { mutableIntStateOf(defaultGridColumns) }
    // Holds keys built by keyOf, so PC and phone entries never share one format.
    val selected = remember { mutableStateOf(emptyList<String>()) }
    val choosingPc = remember { mutableStateOf(false) }
    val showGridNames = remember { ShowGridNamesInitial() }
    val showNamesRestoreDialog = remember { ShowNamesRestoreDialogInitial() }
    val uploadUris = remember { UploadUrisInitial() }
    val choosingPhone = remember { mutableStateOf(false) }
    val parents = remember { mutableStateOf(emptyList<String>()) }
    val current = remember { mutableStateOf(phoneRoot()) }
    val title = remember { TitleInitial() }
    val pendingReceive = remember { mutableStateOf(emptyList<String>()) }
    val showViewMenu = remember { mutableStateOf(false) }
    // This is one of the keys of the preparation effect below, so changing the number starts
    // preparation again for the same folder.
    val photoGridRun = remember { mutableIntStateOf(0) }
    // Folders named here are skipped when the photo grid would otherwise come back on its own.
    val photoGridOptOut = remember { mutableStateOf(emptySet<String>()) }
    // Set by the preparation effect to the last folder shown as a photo grid; the restore effect
    // compares against it.
    val photoViewFolder = remember { mutableStateOf("") }
    val showGridNamesDialog = remember { ShowGridNamesDialogInitial() }
    val loading = remember { mutableStateOf(false) }
    val localError = remember { mutableStateOf("") }
    val localFiles = remember { mutableStateOf(emptyList<PhoneFile>()) }
    val pendingConfirmation = remember { mutableStateOf<FileActionConfirmation?>(null) }
    val showDestinationContext = remember { mutableStateOf(false) }
    // Alpha of the loading placeholder in the action area: 1 when idle and 0.4 while a folder
    // loads.
    val folderLoadingAlpha = remember { Animatable(1f) }
    val phoneAccess = rememberPhoneAccess(context)
    // One PC file is saved to a document named in the system picker; the file waits in the model.
    val saveDocument = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("*/*")) { uri ->
        val file = model.selectedDownload
        // The pending file is cleared before the check, so a cancelled picker (null uri) does not
        // leave it behind for the next save.
        model.selectedDownload = null
        if (uri != null && file != null) model.download(context, uri, file)
    }
    val allowed = phoneAccess.allowed
    // The PC is shown while choosing a PC destination, and for receive and backup unless a phone
    // destination is being chosen.
    val remote = choosingPc.value || (!sending && !choosingPhone.value)
    // Loading flag and folder come from the model on the PC side and from the local holders on the
    // phone side.
    val folderLoading = if (remote) model.listing else loading.value
    val shownFolder = if (remote) model.folder else current.value
    // One BackAction instance serves both the system Back key and the parent-folder row in the
    // list.
    val back = BackAction(
        model, sending, onHome, selecting, suppressPhotoRestore, viewStack, photoGrid, photoPreparing, photoPrepared,
        photoFailures, gridLayout, gridColumns, selected, choosingPc, showGridNames, showNamesRestoreDialog, uploadUris,
        choosingPhone, parents, current, title, pendingReceive
    )
    BackHandler(onBack = back)

    // Runs once when the screen enters composition: receive and backup start by listing the PC at
    // the empty path, while send starts on the phone.
    LaunchedEffect(Unit) { if (!sending) model.refresh("") }
    // The phone folder is read again when it changes and when access arrives.
    LaunchedEffect(remote, current.value, allowed.value) {
        // Nothing is read on the PC side or without access; because allowed is a key, granting
        // access starts the effect again.
        if (remote || !allowed.value) return@LaunchedEffect
        loading.value = true
        localError.value = ""
        localFiles.value = try {
            withContext(Dispatchers.IO) {
                // False sorts before true, so folders come first, then names ignoring case: folder
                // "b", file "A.txt" and folder "a" end up as a, b, A.txt.
                phoneFiles(current.value).sortedWith(compareBy({ !it.directory }, { it.name.lowercase() }))
            }
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown so a restart for a new folder does not show up as an error
            // or replace the list with an empty one.
            throw cancelled
        } catch (e: Exception) {
            // An exception without a message falls back to a fixed Italian text.
            localError.value = e.message ?: "Cartella non accessibile"
            emptyList()
        } finally {
            loading.value = false
        }
    }
    // Reacts only to changes of folderLoading and animates toward the matching alpha.
    LaunchedEffect(folderLoading) { folderLoadingAlpha.animateTo(if (folderLoading) 0.4f else 1f) }
    // Tells the model each time the photo grid is switched on or off.
    LaunchedEffect(photoGrid.value) { model.setPhotoGridPersistence(photoGrid.value) }
    // Coming back to the folder the photo grid was chosen for brings the grid back, unless it was
    // left from the menu or with Back.
    LaunchedEffect(model.folder) {
        // All conditions must hold: PC side, restore not suppressed, grid currently off, not the
        // root, and the same folder the grid was last prepared for, unless that folder opted out.
        if (remote && !suppressPhotoRestore.value && !photoGrid.value && model.folder.isNotEmpty() &&
            model.folder == photoViewFolder.value && model.folder !in photoGridOptOut.value
        ) {
            photoGrid.value = true
            gridLayout.value = true
            // A restored photo grid always uses the grid layout with 4 columns.
            gridColumns.intValue = 4
        }
    }
    // The photo grid first prepares the thumbnails of the whole folder; a prepared folder opens at once.
    LaunchedEffect(photoGrid.value, photoGridRun.intValue, shownFolder, folderLoading) {
        // Waits until the listing is done, so preparation sees the whole folder rather than a
        // partial list.
        if (!photoGrid.value || folderLoading) return@LaunchedEffect
        photoViewFolder.value = shownFolder
        // Phone files are turned into PcFile so one model API serves both sides; the second
        // argument is true for phone files.
        val files = if (remote) model.entries else localFiles.value.map { it.asPcFile() }
        // When the folder is already prepared, the effect returns before the progress bar is
        // switched on.
        if (model.photoGridPrepared(files, !remote)) return@LaunchedEffect
        photoPreparing.value = true
        photoFailures.intValue = 0
        try {
            model.preparePhotoGrid(files, !remote) { done, total, failed ->
                photoPrepared.intValue = done
                photoTotal.intValue = total
                photoFailures.intValue = failed
            }
        } catch (cancelled: CancellationException) {
            // Rethrown for the same reason as in the folder read: a restart must cancel the effect
            // cleanly.
            throw cancelled
        } catch (_: Exception) {
            // The tiles still load one by one.
        } finally {
            // The bar is hidden whether preparation finishes, fails or is cancelled.
            photoPreparing.value = false
        }
    }

    val choosing = choosingPc.value || choosingPhone.value
    val query = search.value
    // A destination is a folder, so files are left out while one is chosen.
    val items = (if (remote) model.entries else localFiles.value.map { it.asPcFile() })
        .filter { (!choosing || it.directory) && (query.isBlank() || it.name.contains(query, ignoreCase = true)) }
    // The PC side has a parent unless it is at the empty root path; the phone side has one while
    // the parents stack is not empty.
    val hasUp = if (remote) model.folder.isNotEmpty() else parents.value.isNotEmpty()
    fun keyOf(file: PcFile) = if (remote) file.path else Uri.fromFile(File(file.path)).toString()
    // Toggling always switches selection mode on, then adds the key if missing or removes it if
    // present.
    fun toggle(file: PcFile) {
        val key = keyOf(file)
        selecting.value = true
        selected.value = if (key in selected.value) selected.value - key else selected.value + key
    }
    fun open(folder: PcFile) {
        // The layout pair is pushed before anything changes, and the photo grid is switched off so
        // the next folder opens in the normal layout.
        viewStack.value = viewStack.value + (gridLayout.value to gridColumns.intValue)
        photoGrid.value = false
        suppressPhotoRestore.value = false
        if (remote) {
            // On the PC side the model tracks the folder; on the phone side the current path is
            // pushed onto parents and the title changes to the folder name.
            model.refresh(folder.path)
        } else {
            parents.value = parents.value + current.value
            current.value = folder.path
            title.value = folder.name
        }
    }
    val gridState = rememberLazyGridState()
    // Visible PC thumbnails are loaded first.
    LaunchedEffect(gridState, items, gridLayout.value, remote) {
        // Only PC thumbnails are scheduled here; phone tiles load themselves below.
        if (!remote) return@LaunchedEffect
        // Grid item keys are file paths, so visible keys map back to files; the parent and
        // empty-text rows have other keys and are dropped by mapNotNull.
        val byPath = items.associateBy { it.path }
        // snapshotFlow emits again whenever the set of visible items changes, for example while
        // scrolling.
        snapshotFlow { gridState.layoutInfo.visibleItemsInfo.mapNotNull { byPath[it.key] } }.collect { visible ->
            model.prioritizeThumbnails(visible, gridLayout.value)
            model.requestThumbnails(visible, gridLayout.value)
        }
    }

    // Plain texts and icons of this screen take the home's text colour on the page.
    CompositionLocalProvider(LocalContentColor provides AppUiTokens.textPrimary) {
        // The column stacks header, location title, hints, selection row, progress bars, list and
        // action area from top to bottom.
        Column(Modifier.fillMaxSize().background(AppUiTokens.backgroundFilePage)) {
            // The header object is built and invoked at once within this composition.
            FilesScreenSurface(
                false, backup, sending, showSearch, search, model, onHome, selecting, suppressPhotoRestore, viewStack,
                photoGrid, photoPreparing, photoPrepared, photoFailures, gridLayout, gridColumns, selected, choosingPc,
                showGridNames, showNamesRestoreDialog, uploadUris, choosingPhone, parents, current, title, pendingReceive,
                showViewMenu, photoGridRun, photoGridOptOut, photoViewFolder, showGridNamesDialog, remote, folderLoading
            ).invoke()
            // The phone side shows its own title; the PC side shows a fixed label at the virtual
            // root, otherwise the model's label.
            Text(
                if (!remote) title.value else if (model.virtualRoot) appText("Cartelle condivise", "Shared folders") else model.folderLabel,
                color = if (remote) AppUiTokens.locationComputer else AppUiTokens.locationPhone,
                style = MaterialTheme.typography.titleSmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(horizontal = 16.dp)
            )
            // Backup destination hint, shown only while its PC destination is being chosen.
            if (backup && choosingPc.value) {
                Text(
                    appText(
                        "ZIP sul PC · originali conservati. Scegli una destinazione esterna alle cartelle selezionate.",
                        "ZIP on the PC · originals kept. Choose a destination outside the selected folders."
                    ),
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(horizontal = 16.dp)
                )
            }
            if (choosingPc.value && model.virtualRoot) {
                Text(
                    appText("Apri un disco o scegli la cartella visualizzata.", "Open a drive or choose the folder shown."),
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(horizontal = 16.dp)
                )
            }
            // The selection row is hidden while choosing a destination and when the filtered list
            // is empty.
            if (!choosing && items.isNotEmpty()) {
                Row(Modifier.padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    if (selecting.value) {
                        Text(appString(R.string.selection_count, selected.value.size), Modifier.weight(1f).padding(start = 8.dp))
                        // All selects only the filtered items, so an active search narrows the
                        // selection.
                        TextButton(onClick = { selected.value = items.map(::keyOf) }) { Text(appText("Tutti", "All")) }
                        TextButton(onClick = { selected.value = emptyList() }) { Text(appText("Nessuno", "None")) }
                        TextButton(onClick = { selecting.value = false; selected.value = emptyList() }) { Text(appText("Annulla", "Cancel")) }
                        // Save as appears only in receive mode on the PC side, with exactly one
                        // selected key belonging to a file.
                        val single = model.entries.singleOrNull { it.path in selected.value }?.takeIf { remote && !sending && !backup && !it.directory && selected.value.size == 1 }
                        // The file is stored in the model before launch because the picker result
                        // callback reads it from there.
                        if (single != null) TextButton(onClick = { model.selectedDownload = single; saveDocument.launch(single.name) }) { Text(appText("Salva come…", "Save as…")) }
                    } else {
                        TextButton(onClick = { selecting.value = true }) { Text(appText("Seleziona", "Select")) }
                    }
                }
            }
            // Total 0 gives 0 progress instead of a division by zero.
            if (photoPreparing.value) {
                LinearProgressIndicator(
                    progress = { if (photoTotal.intValue > 0) photoPrepared.intValue / photoTotal.intValue.toFloat() else 0f },
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)
                )
            }
            // A PC file being fetched to open it, with its bytes so far.
            if (model.previewLoading) {
                // The preview bar also guards a zero total, and the button cancels the fetch
                // through the model.
                Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                    LinearProgressIndicator(
                        progress = { if (model.previewTotal > 0) model.previewBytes / model.previewTotal.toFloat() else 0f },
                        modifier = Modifier.weight(1f)
                    )
                    TextButton(onClick = model::cancelMediaPreview) { Text(appText("Annulla", "Cancel")) }
                }
            }
            // The list area takes all the height left between the rows above and the action area.
            Box(Modifier.weight(1f).fillMaxWidth()) {
                when {
                    // The first matching branch wins: missing phone access, then a PC connection
                    // or listing problem, then a phone read error, and only then the list.
                    !remote && !allowed.value -> Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(
                            appText(
                                "Consenti lettura e scrittura per sfogliare la memoria e salvare i file ricevuti.",
                                "Allow read and write access to browse the storage and save received files."
                            )
                        )
                        Button(onClick = { requestAccess(context, phoneAccess.access, phoneAccess.legacyAccess) }) {
                            Text(appText("Consenti lettura e scrittura", "Allow read and write"))
                        }
                    }
                    // The listing error is shown when present; otherwise the model's general
                    // message is translated into the app language.
                    remote && (!model.connected || model.listError.isNotBlank()) -> Column(Modifier.padding(16.dp)) {
                        Text(model.listError.ifBlank { localizedAppMessage(model.message, LocalAppLanguage.current) }, color = MaterialTheme.colorScheme.error)
                        TextButton(onClick = model::retryConnection, enabled = !model.busy) {
                            Text(appText("Riconnetti e riprova", "Reconnect and retry"))
                        }
                    }
                    // The message from the folder read effect, shown in place of the list.
                    !remote && localError.value.isNotBlank() -> Text(localError.value, Modifier.padding(16.dp), color = MaterialTheme.colorScheme.error)
                    else -> LazyVerticalGrid(
                        columns = GridCells.Fixed(if (gridLayout.value) gridColumns.intValue else 1),
                        state = gridState,
                        modifier = Modifier.fillMaxSize()
                    ) {
                        // The parent row spans a full grid line and runs the same back action as
                        // the Back key.
                        if (hasUp) item(span = { GridItemSpan(maxLineSpan) }) {
                            TextButton(onClick = back, modifier = Modifier.fillMaxWidth()) { Text(appText("↑ Cartella superiore", "↑ Parent folder")) }
                        }
                        // The empty text waits for loading to finish, so it does not flash while a
                        // folder is being listed.
                        if (items.isEmpty() && !folderLoading) item(span = { GridItemSpan(maxLineSpan) }) {
                            Text(
                                if (remote && model.virtualRoot) appText(
                                    "Nessuna cartella condivisa abilitata per questo dispositivo. Aggiungila nella sezione Dispositivi sul PC e premi Aggiorna.",
                                    "No shared folder is enabled for this device. Add one under Devices on the PC and press Refresh."
                                ) else appText("Nessun elemento nella cartella.", "This folder is empty."),
                                modifier = Modifier.padding(16.dp)
                            )
                        }
                        // Items are keyed by path, which the thumbnail effect relies on when
                        // mapping visible keys back to files.
                        items(items, key = { it.path }) { file ->
                            val grid = gridLayout.value
                            val thumbnail: Bitmap? = if (remote) {
                                // The in-memory lookup is redone when thumbnailRevision changes,
                                // so thumbnails that arrive later appear without another scroll.
                                remember(file, grid, photoGrid.value, model.thumbnailRevision) {
                                    (if (photoGrid.value) model.preparedThumbnailInMemory(file) else null) ?: model.thumbnail(file, grid)
                                } ?: if (photoGrid.value) {
                                    // A folder prepared in an earlier run has its tiles on disk only.
                                    produceState<Bitmap?>(null, file) { value = model.preparedThumbnail(file) }.value
                                } else null
                            } else {
                                // Phone tiles start as null and are loaded off the main thread;
                                // folders get no thumbnail.
                                produceState<Bitmap?>(null, file, grid, photoGrid.value) {
                                    value = if (file.directory) null else withContext(Dispatchers.IO) {
                                        if (grid) managerGridTileThumbnail(photoGrid.value, file.name, model.thumbnailLoader, file.path, file.size, file.modified)
                                        else managerRowThumbnail(file.name, file.path)
                                    }
                                }.value
                            }
                            // Names are hidden in the photo grid even when grid names are on.
                            FileItem(
                                name = file.name,
                                directory = file.directory,
                                size = file.size,
                                modified = file.modified,
                                thumbnail = thumbnail,
                                grid = grid,
                                showName = showGridNames.value && !photoGrid.value,
                                selected = if (selecting.value) keyOf(file) in selected.value else null,
                                onClick = {
                                    when {
                                        // Selection mode takes priority; then folders open, PC
                                        // files open a preview, and phone files start a selection.
                                        selecting.value -> toggle(file)
                                        file.directory -> open(file)
                                        remote -> model.openRemoteMedia(file)
                                        else -> toggle(file)
                                    }
                                },
                                onLongClick = { if (!choosing) toggle(file) }
                            )
                        }
                    }
                }
            }
            // The colour picks the phone accent while choosing a phone destination or in plain
            // receive mode; otherwise the PC accent is used.
            FilesScreenActionArea(
                model, folderLoading, folderLoadingAlpha, choosingPc, uploadUris,
                // The action button takes the colour of the side the files go to.
                if (choosingPhone.value || (!choosingPc.value && !sending && !backup)) AppUiTokens.locationPhone else AppUiTokens.locationComputer,
                choosingPhone, pendingReceive, allowed, loading, localError, current, context, selected, pendingConfirmation, backup,
                selecting, sending, showDestinationContext, viewStack, parents, title, phoneAccess.access, phoneAccess.legacyAccess
            ).invoke()
        }
    }

    // Both buttons set the names setting explicitly, and either one closes the dialog.
    if (showGridNamesDialog.value) {
        AlertDialog(
            onDismissRequest = { showGridNamesDialog.value = false },
            confirmButton = {
                TextButton(onClick = { showGridNames.value = true; showGridNamesDialog.value = false }) { Text(appText("Mostra nomi", "Show names")) }
            },
            dismissButton = {
                TextButton(onClick = { showGridNames.value = false; showGridNamesDialog.value = false }) { Text(appText("Nascondi nomi", "Hide names")) }
            },
            title = { Text(appText("Nomi nella griglia", "Names in the grid")) },
            text = { Text(appText("Vuoi mostrare i nomi di file e cartelle sotto le anteprime?", "Show file and folder names under the previews?")) }
        )
    }
    // The same dismiss object closes the dialog from the button and from outside taps.
    if (showNamesRestoreDialog.value) {
        AlertDialog(
            onDismissRequest = DismissNamesRestoreDialog(showNamesRestoreDialog),
            confirmButton = { TextButton(onClick = DismissNamesRestoreDialog(showNamesRestoreDialog)) { Text("OK") } },
            title = { Text(appText("Nomi nuovamente visibili", "Names visible again")) },
            text = {
                Text(
                    appText(
                        "I nomi verranno visualizzati di nuovo per aiutarti a navigare tra le cartelle.",
                        "Names are shown again to help you find your way through the folders."
                    )
                )
            }
        )
    }
    // The confirmation is cleared before the action runs, so an action that sets a new
    // confirmation is not wiped by the clearing.
    pendingConfirmation.value?.let { confirmation ->
        AlertDialog(
            onDismissRequest = { pendingConfirmation.value = null },
            confirmButton = {
                TextButton(onClick = { pendingConfirmation.value = null; confirmation.action() }) { Text(appText("Sì, continua", "Yes, continue")) }
            },
            dismissButton = { TextButton(onClick = { pendingConfirmation.value = null }) { Text(appText("Annulla", "Cancel")) } },
            title = { Text(appString(confirmation.title)) },
            text = { Text(appString(confirmation.message, *confirmation.arguments.toTypedArray())) }
        )
    }
    // Once per destination choice, what the chosen folder will be used for.
    if (showDestinationContext.value && choosing) {
        // The text follows the side being chosen: the phone destination first, then backup, and
        // send for anything else.
        AlertDialog(
            onDismissRequest = { showDestinationContext.value = false },
            confirmButton = {
                TextButton(onClick = { showDestinationContext.value = false }) { Text(appString(R.string.context_understood)) }
            },
            title = { Text(appString(if (choosingPhone.value) R.string.context_destination_phone else R.string.context_destination_computer)) },
            text = {
                Text(
                    appString(
                        when {
                            choosingPhone.value -> R.string.context_receive_destination
                            backup -> R.string.context_backup_destination
                            else -> R.string.context_send_destination
                        }
                    )
                )
            }
        )
    }
}

/**
 * The PcFile path is taken from the URI path, or empty when the URI has none.
 */
private fun PhoneFile.asPcFile() = PcFile(name, uri.path.orEmpty(), directory, size, modified)
