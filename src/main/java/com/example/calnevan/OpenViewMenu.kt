/*
 * Callable that shows the view menu by setting its shown state to true.
 */
package com.example.calnevan

import androidx.compose.runtime.MutableState

internal class OpenViewMenu(private val showViewMenu: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showViewMenu.value = true
    }
}
