/*
 * Each invoke creates a new Compose String state holding the fixed title text.
 */
package com.example.calnevan

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object TitleInitial : () -> MutableState<String> { override fun invoke(): MutableState<String> = mutableStateOf("Memoria interna") }
