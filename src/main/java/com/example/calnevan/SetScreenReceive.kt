/*
 * Switches the shared screen state to "receive", which recomposes everything that reads it.
 */
package com.example.calnevan

import androidx.compose.runtime.MutableState

/** Opens receive. */
internal class SetScreenReceive(
    private val screen: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        screen.value = "receive"
    }
}
