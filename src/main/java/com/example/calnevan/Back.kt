package com.example.calnevan

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.io.File

/**
 * One step back on the files screen: a selection is dropped first, then the photo grid, then the
 * folder goes up one level. At the top a destination choice is cancelled, and from the first list
 * the screen goes home.
 */
internal fun back(
    model: ConnectionViewModel,
    sending: Boolean,
    onHome: () -> Unit,
    selecting: MutableState<Boolean>,
    suppressPhotoRestore: MutableState<Boolean>,
    viewStack: MutableState<List<Pair<Boolean, Int>>>,
    photoGrid: MutableState<Boolean>,
    photoPreparing: MutableState<Boolean>,
    photoPrepared: MutableIntState,
    photoFailures: MutableIntState,
    gridLayout: MutableState<Boolean>,
    gridColumns: MutableIntState,
    selected: MutableState<List<String>>,
    choosingPc: MutableState<Boolean>,
    showGridNames: MutableState<Boolean>,
    showNamesRestoreDialog: MutableState<Boolean>,
    uploadUris: MutableState<List<String>>,
    choosingPhone: MutableState<Boolean>,
    parents: MutableState<List<String>>,
    current: MutableState<String>,
    title: MutableState<String>,
    pendingReceive: MutableState<List<String>>,
) {
    if (selecting.value) {
        selecting.value = false
        selected.value = emptyList()
        return
    }
    // The photo grid gives way to the plain grid of the same folder, which it does not come back
    // to by itself.
    if (photoGrid.value) {
        photoGrid.value = false
        photoPreparing.value = false
        photoPrepared.intValue = 0
        photoFailures.intValue = 0
        suppressPhotoRestore.value = true
        return
    }
    val remote = choosingPc.value || (!sending && !choosingPhone.value)
    when {
        if (remote) model.folder.isNotEmpty() else parents.value.isNotEmpty() -> {
            // The parent gets back the layout it was left with, and names hidden in the grid are
            // shown again, with a notice, to help finding the way.
            viewStack.value.lastOrNull()?.let { (grid, columns) ->
                gridLayout.value = grid
                gridColumns.intValue = columns
            }
            viewStack.value = viewStack.value.dropLast(1)
            if (!showGridNames.value) {
                showGridNames.value = true
                showNamesRestoreDialog.value = true
            }
            if (remote) {
                model.refresh(model.folder.substringBeforeLast('/', ""))
            } else {
                current.value = parents.value.last()
                parents.value = parents.value.dropLast(1)
                title.value = if (parents.value.isEmpty()) "Memoria interna" else File(current.value).name
            }
        }
        choosingPhone.value -> {
            choosingPhone.value = false
            pendingReceive.value = emptyList()
        }
        choosingPc.value -> {
            choosingPc.value = false
            uploadUris.value = emptyList()
        }
        else -> onHome()
    }
}
