/*
 * Wraps content in a MaterialTheme built from shared UI tokens and the shared Typography. It also
 * publishes the dark-mode flag through LocalAppDarkTheme so that descendants can read it. Dark is
 * the default.
 */
package com.example.calnevan.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import com.example.calnevan.AppUiTokens
import com.example.calnevan.LocalAppDarkTheme

@Composable
fun CalneVanTheme(
    darkTheme: Boolean = true,
    content: @Composable () -> Unit
) {
    // The provider sits outside MaterialTheme, so the flag is visible to all themed content.
    CompositionLocalProvider(LocalAppDarkTheme provides darkTheme) {
        // Both schemes share the background, surface and text tokens. They differ only in primary,
        // onPrimary and onSurfaceVariant, which in dark mode is a fixed gray literal instead of a
        // token. Color roles left unset keep Material's default values for that scheme.
        val colors = if (darkTheme) darkColorScheme(
            primary = AppUiTokens.accent,
            onPrimary = Color.Black,
            background = AppUiTokens.backgroundHomePage,
            onBackground = AppUiTokens.textPrimary,
            surface = AppUiTokens.backgroundFilePage,
            onSurface = AppUiTokens.textPrimary,
            surfaceVariant = AppUiTokens.backgroundSearchField,
            onSurfaceVariant = Color(0xFFCACED6),
        ) else lightColorScheme(
            primary = AppUiTokens.locationComputer,
            onPrimary = Color.White,
            background = AppUiTokens.backgroundHomePage,
            onBackground = AppUiTokens.textPrimary,
            surface = AppUiTokens.backgroundFilePage,
            onSurface = AppUiTokens.textPrimary,
            surfaceVariant = AppUiTokens.backgroundSearchField,
            onSurfaceVariant = AppUiTokens.textSearchHint,
        )

        MaterialTheme(
            colorScheme = colors,
            typography = Typography,
            content = content,
        )
    }
}
