/*
 * Callable for choosing the five-column view: it leaves the photo grid, turns on grid layout with
 * five columns, closes the view menu and opens the grid-names dialog.
 */
package com.example.calnevan

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class FiveColumnsGrid(
    private val photoGrid: MutableState<Boolean>,
    private val photoGridOptOut: MutableState<Set<String>>,
    private val photoViewFolder: MutableState<String>,
    private val gridLayout: MutableState<Boolean>,
    private val gridColumns: MutableIntState,
    private val showViewMenu: MutableState<Boolean>,
    private val showGridNamesDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        leavePhotoGrid(photoGrid, photoGridOptOut, photoViewFolder)
        gridLayout.value = true
        gridColumns.intValue = 5
        showViewMenu.value = false
        // The dialog opens on every choice, even when five columns were already set.
        showGridNamesDialog.value = true
    }
}
