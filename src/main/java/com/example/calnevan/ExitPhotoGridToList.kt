/*
 * Callable that leaves the photo grid through leavePhotoGrid, then switches to the plain list
 * layout and closes the view menu.
 */
package com.example.calnevan

import androidx.compose.runtime.MutableState

internal class ExitPhotoGridToList(
    private val photoGrid: MutableState<Boolean>,
    private val photoGridOptOut: MutableState<Set<String>>,
    private val photoViewFolder: MutableState<String>,
    private val gridLayout: MutableState<Boolean>,
    private val showViewMenu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Runs first, given the grid flag, opt-out set and current folder.
        leavePhotoGrid(photoGrid, photoGridOptOut, photoViewFolder)
        gridLayout.value = false
        showViewMenu.value = false
    }
}
