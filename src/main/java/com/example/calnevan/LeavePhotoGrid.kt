package com.example.calnevan

import androidx.compose.runtime.MutableState

/**
 * Ends the photo grid. The folder it was shown for is opted out, so the grid is not brought back
 * for it until the photo grid is chosen there again.
 */
internal fun leavePhotoGrid(
    photoGrid: MutableState<Boolean>,
    photoGridOptOut: MutableState<Set<String>>,
    photoViewFolder: MutableState<String>
) {
    if (photoGrid.value) photoGridOptOut.value = photoGridOptOut.value + photoViewFolder.value
    photoGrid.value = false
}
