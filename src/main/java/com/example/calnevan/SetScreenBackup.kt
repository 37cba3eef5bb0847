/*
 * Switches the shared screen state to "backup", which recomposes everything that reads it.
 */
package com.example.calnevan

import androidx.compose.runtime.MutableState

/** Opens backup. */
internal class SetScreenBackup(
    private val screen: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        screen.value = "backup"
    }
}
