/*
 * Provides a composition-wide dark-theme flag that reads true wherever no provider sets it.
 */
package com.example.calnevan

import androidx.compose.runtime.compositionLocalOf

val LocalAppDarkTheme = compositionLocalOf { true }
