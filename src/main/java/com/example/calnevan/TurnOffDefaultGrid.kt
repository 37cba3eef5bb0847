/*
 * Turns the default grid off as a no-argument callback, updating Compose state and persisting it.
 */
package com.example.calnevan

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class TurnOffDefaultGrid(
    private val context: Context,
    private val defaultGrid: MutableState<Boolean>,
    private val defaultGridColumns: MutableIntState
) : () -> Unit {
    override fun invoke() {
        defaultGrid.value = false
        // The current column count is passed unchanged, so only the on/off flag differs.
        FileViewPreferences.save(context, false, defaultGridColumns.intValue)
    }
}
