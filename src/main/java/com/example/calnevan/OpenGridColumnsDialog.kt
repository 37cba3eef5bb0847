/*
 * Opens the grid columns dialog as a no-argument callback.
 */
package com.example.calnevan

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class OpenGridColumnsDialog(
    private val defaultGridColumns: MutableIntState,
    private val pendingGridColumns: MutableIntState,
    private val showGridColumnsDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Seeds the pending value from the saved default, so the dialog starts from the current
        // setting rather than a stale edit.
        pendingGridColumns.intValue = defaultGridColumns.intValue
        showGridColumnsDialog.value = true
    }
}
