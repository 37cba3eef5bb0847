/*
 * Callable that switches into the photo grid: it clears the preparing flag, bumps the run counter,
 * drops the current folder from the opt-out set, and shows a four-column grid with the menu
 * closed.
 */
package com.example.calnevan

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class PhotoGridOnSelected(
    private val photoPreparing: MutableState<Boolean>,
    private val photoGridRun: MutableIntState,
    private val photoGridOptOut: MutableState<Set<String>>,
    private val photoViewFolder: MutableState<String>,
    private val photoGrid: MutableState<Boolean>,
    private val gridLayout: MutableState<Boolean>,
    private val gridColumns: MutableIntState,
    private val showViewMenu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        photoPreparing.value = false
        photoGridRun.intValue++
        photoGridOptOut.value = photoGridOptOut.value - photoViewFolder.value
        photoGrid.value = true
        gridLayout.value = true
        gridColumns.intValue = 4
        showViewMenu.value = false
    }
}
