/*
 * Each invoke creates a new Compose Boolean state that starts as true.
 */
package com.example.calnevan

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object ShowGridNamesInitial : () -> MutableState<Boolean> { override fun invoke(): MutableState<Boolean> = mutableStateOf(true) }
