/*
 * Callable that hides the view menu by setting its shown state to false.
 */
package com.example.calnevan

import androidx.compose.runtime.MutableState

internal class CloseViewMenu(private val showViewMenu: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showViewMenu.value = false
    }
}
