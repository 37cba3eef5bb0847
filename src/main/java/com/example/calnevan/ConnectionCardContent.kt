/*
 * Renders a card section for choosing between list and grid file views, driven by state objects
 * and a Context that the caller passes in. Reading defaultGrid and defaultGridColumns during
 * composition makes the section recompose when they change. The two radio rows hand their clicks
 * to handlers that share these same state objects.
 */
package com.example.calnevan

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ConnectionCardContent(
    private val pendingGridColumns: MutableIntState,
    private val defaultGridColumns: MutableIntState,
    private val showGridColumnsDialog: MutableState<Boolean>,
    private val defaultGrid: MutableState<Boolean>,
    private val context: Context
) {
    @Composable
    fun ColumnScope.Content() {
        Column(Modifier.padding(16.dp)) {
            Text(appString(R.string.file_view_preference_title), style = MaterialTheme.typography.titleMedium)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Both rows take weight 1f, so they split the row's width equally; this handler is
                // rebuilt on each recomposition.
                RadioButtonRow(
                    appText("Elenco", "List"),
                    !defaultGrid.value,
                    Modifier.weight(1f),
                    TurnOffDefaultGrid(context, defaultGrid, defaultGridColumns)
                )
                RadioButtonRow(appString(R.string.file_view_grid), defaultGrid.value, Modifier.weight(1f),
                    remember(pendingGridColumns, defaultGridColumns, showGridColumnsDialog) {
                        OpenGridColumnsDialog(defaultGridColumns, pendingGridColumns, showGridColumnsDialog)
                    })
            }
            // The count line appears only while grid is selected; a count of 4 is formatted into
            // the string resource as 4.
            if (defaultGrid.value) Text(appString(R.string.file_view_column_count, defaultGridColumns.intValue), style = MaterialTheme.typography.bodySmall)
        }
    }
}
