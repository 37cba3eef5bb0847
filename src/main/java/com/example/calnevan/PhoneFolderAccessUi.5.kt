package com.example.calnevan

import androidx.compose.runtime.MutableState

// Small state helpers for the phone destination setup dialog:
// reading and writing the "needed" and "error" flags that the dialog keeps in mutable state.
private fun readNeeded(neededState: MutableState<Boolean>): Boolean = neededState.value

/**
 * Assigning through MutableState.value lets Compose recompose any dialog content that read the
 * flag.
 */
private fun writeNeeded(neededState: MutableState<Boolean>, value: Boolean) {
    neededState.value = value
}

private fun readError(errorState: MutableState<Boolean>): Boolean = errorState.value

/**
 * Same as writeNeeded: the write must go through value to trigger recomposition.
 */
private fun writeError(errorState: MutableState<Boolean>, value: Boolean) {
    errorState.value = value
}
