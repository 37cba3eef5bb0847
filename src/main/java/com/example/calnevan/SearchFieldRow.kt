/*
 * Draws a single search row with a leading icon, a text field with a placeholder, and a clear
 * button. The row reads and writes only the one MutableState<String> it is given, so typing
 * changes the caller's query and the clear button empties it. Reading search.value during
 * composition ties the row to that state, so each edit recomposes it and switches the placeholder
 * and the clear button on or off.
 */
package com.example.calnevan

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.dp

/**
 * The only input is the query holder, which the caller owns. This class keeps no state of its own.
 */
internal class SearchFieldRow(
    private val search: MutableState<String>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The row is at least 56 dp tall, with 12 dp between the icon, the field box and the
        // optional clear button.
        Row(
            Modifier
                .heightIn(min = 56.dp)
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // This icon only decorates the row and takes its tint from the same hint colour as the
            // placeholder.
            Icon(
                imageVector = Icons.Outlined.Search,
                contentDescription = "Cerca",
                tint = AppUiTokens.textSearchHint
            )
            // weight(1f) gives the field all the width the icon and the clear button leave over.
            // TopStart stacks the placeholder where the typed text begins.
            Box(
                Modifier.weight(1f),
                contentAlignment = Alignment.TopStart
            ) {
                // Placeholder shown while the query is empty
                if (search.value.isEmpty()) {
                    // The placeholder is composed before the field, so the field is drawn over it.
                    // It disappears with the first typed character.
                    Text(
                        text = appText("Cerca in questa cartella", "Search this folder"),
                        color = AppUiTokens.textSearchHint,
                        style = MaterialTheme.typography.bodyLarge
                    )
                }
                // Every edit is written straight into the shared state, with no filtering or
                // trimming. singleLine keeps the query on one scrolling line.
                BasicTextField(
                    value = search.value,
                    onValueChange = { search.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    textStyle = MaterialTheme.typography.bodyLarge.copy(color = AppUiTokens.textPrimary),
                    cursorBrush = SolidColor(MaterialTheme.colorScheme.primary)
                )
            }
            // For example, with a query of "ab" the button shows. Clicking it sets the query to
            // "", which hides the button and brings the placeholder back on the next
            // recomposition.
            if (search.value.isNotEmpty()) {
                // Modifier.size(32.dp) sets the button's size to 32 dp in place of IconButton's
                // default.
                IconButton(
                    onClick = { search.value = "" },
                    modifier = Modifier.size(32.dp)
                ) { ClearSearchIcon() }
            }
        }
    }
}
