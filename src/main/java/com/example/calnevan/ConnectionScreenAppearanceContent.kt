/*
 * Renders an appearance section with a title and two side-by-side radio rows, dark and light. The
 * selection follows darkTheme, and each click reports its value through onThemeChange. The class
 * holds no state, so the caller must update darkTheme for the selection to move.
 */
package com.example.calnevan

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ConnectionScreenAppearanceContent(
    private val darkTheme: Boolean,
    private val onThemeChange: (Boolean) -> Unit
) {
    /**
     * Declared on ColumnScope, so it can only be called inside a Column.
     */
    @Composable
    fun ColumnScope.Content() {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(appString(R.string.appearance_title), style = MaterialTheme.typography.titleMedium)
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Both rows use weight(1f), so they split the Row's width evenly after the 8.dp
                // gap.
                RadioButtonRow(
                    label = appString(R.string.appearance_dark),
                    selected = darkTheme,
                    modifier = Modifier.weight(1f),
                    onClick = remember(onThemeChange) { { onThemeChange(true) } }
                )
                // Selected is the negation of darkTheme, so exactly one of the two rows is always
                // selected.
                RadioButtonRow(
                    label = appString(R.string.appearance_light),
                    selected = !darkTheme,
                    modifier = Modifier.weight(1f),
                    onClick = remember(onThemeChange) { { onThemeChange(false) } }
                )
            }
        }
    }
}
