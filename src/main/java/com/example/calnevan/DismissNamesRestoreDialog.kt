/*
 * Callable that hides the names-restore dialog by setting the shared flag to false.
 */
package com.example.calnevan

import androidx.compose.runtime.MutableState

class DismissNamesRestoreDialog(
    private val showNamesRestoreDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() = run { showNamesRestoreDialog.value = false }
}
