/*
 * Draws the view-options icon, choosing its glyph from the current layout state.
 */
package com.example.calnevan

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.GridView
import androidx.compose.material.icons.outlined.ViewList
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ViewOptionIcon(gridLayout: MutableState<Boolean>) {
    Icon(
        imageVector = if (gridLayout.value) {
            Icons.Outlined.ViewList
        } else {
            Icons.Outlined.GridView
        },
        contentDescription = "Opzioni visualizzazione",
        tint = AppUiTokens.textPrimary,
    )
}
