/*
 * Close icon for clearing a search, tinted like the search hint, described in the chosen language;
 * clicks belong to its container.
 */
package com.example.calnevan

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun ClearSearchIcon() {
    Icon(
        imageVector = Icons.Outlined.Close,
        contentDescription = appText("Cancella ricerca", "Clear search"),
        tint = AppUiTokens.textSearchHint
    )
}
