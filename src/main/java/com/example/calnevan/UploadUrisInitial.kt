/*
 * Each invoke creates a new Compose state holding an empty list of strings.
 */
package com.example.calnevan

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object UploadUrisInitial : () -> MutableState<List<String>> { override fun invoke(): MutableState<List<String>> = mutableStateOf(emptyList()) }
