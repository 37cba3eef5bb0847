/*
 * Callable for choosing the three-column view: it leaves the photo grid, turns on grid layout with
 * three columns, closes the view menu and opens the grid-names dialog.
 */
package com.example.calnevan

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class ThreeColumnsGrid(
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
        gridColumns.intValue = 3
        showViewMenu.value = false
        // The dialog opens on every choice, even when three columns were already set.
        showGridNamesDialog.value = true
    }
}
