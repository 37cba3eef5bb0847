/*
 * Each invoke creates a new Compose Boolean state that starts as false.
 */
package com.example.calnevan

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object ShowSearchInitial : () -> MutableState<Boolean> { override fun invoke(): MutableState<Boolean> = mutableStateOf(false) }
