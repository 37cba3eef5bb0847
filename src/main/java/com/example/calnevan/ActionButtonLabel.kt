/*
 * Shows the label for the selection action button, with the selected item count in one wording
 * when sending or backing up and another otherwise.
 */
package com.example.calnevan

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ActionButtonLabel(
    private val sending: Boolean,
    private val backup: Boolean,
    private val selected: MutableState<List<String>>
) {
    /**
     * Reading selected.value inside the composable ties the label to that state, so the shown
     * count follows every change to the selection.
     */
    val Content: @Composable RowScope.() -> Unit = {
        Text(if (sending || backup) appString(
            R.string.action_choose_pc,
            selected.value.size
        ) else appString(R.string.action_save_phone, selected.value.size))
    }
}
