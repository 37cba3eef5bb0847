/*
 * Central colors, sizes and font sizes for the UI. Getters marked @Composable read
 * LocalAppDarkTheme each time they are called, so they can only be read during composition and
 * return a dark or light value to match the provided flag. Plain vals and the const are fixed
 * values that do not depend on the theme.
 */
package com.example.calnevan

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Valori visuali condivisi dall’app. Modificare qui consente di regolare colori, dimensioni
 * e tipografia dei componenti senza cercare siti d’uso distribuiti tra le schermate.
 */
@Immutable
object AppUiTokens {

    // Pagine
    val backgroundHomePage: Color @Composable get() = if (LocalAppDarkTheme.current) Color.Black else Color(0xFFF8FAFC)
    val backgroundFilePage: Color @Composable get() = if (LocalAppDarkTheme.current) Color.Black else Color(0xFFF8FAFC)
    val backgroundPreview = Color.Black
    /**
     * Black at alpha 0xB8, about 184/255 or 72% opacity, so whatever lies under the loading
     * overlay stays partly visible.
     */
    val backgroundPreviewLoading = Color(0xB8000000)
    /**
     * Delegates to backgroundFilePage, so the header always matches the file page in both themes.
     */
    val backgroundFileHeader: Color @Composable get() = backgroundFilePage
    val backgroundSearchField: Color @Composable get() = if (LocalAppDarkTheme.current) Color(0xFF252A2D) else Color(0xFFE8ECF2)

    // Testo
    val textPrimary: Color @Composable get() = if (LocalAppDarkTheme.current) Color.White else Color(0xFF18202C)
    val textSearchHint: Color @Composable get() = if (LocalAppDarkTheme.current) Color(0xFF9AA0A6) else Color(0xFF535E6C)

    // Colori funzionali
    val accent = Color(0xFF8CAEFF)
    /**
     * The dark theme reuses accent, while the light theme uses a darker blue.
     */
    val locationComputer: Color @Composable get() = if (LocalAppDarkTheme.current) accent else Color(0xFF2256AD)
    val locationPhone: Color @Composable get() = if (LocalAppDarkTheme.current) Color(0xFFE5AE39) else Color(0xFF8D6200)
    /**
     * Delegates to textPrimary, so home icons switch color together with the main text.
     */
    val homeIcon: Color @Composable get() = textPrimary
    val iconFolder = Color(0xFFE5AE39)
    val iconImage = Color(0xFF8B6DD9)
    val iconPdf = Color(0xFFDE6262)
    val iconMusic = Color(0xFFDC8E48)
    val iconVideo = Color(0xFF5EAD9D)
    val iconArchive = Color(0xFF9A895B)
    val iconDocument = Color(0xFF589BE5)
    val iconOtherFile = Color(0xFF8794A6)

    // Temi: ogni ruolo ha una variante light e una dark.
    val themePurpleLight = Color(0xFFD0BCFF)
    val themePurpleGreyLight = Color(0xFFCCC2DC)
    val themePinkLight = Color(0xFFEFB8C8)
    val themePurpleDark = Color(0xFF6650A4)
    val themePurpleGreyDark = Color(0xFF625B71)
    val themePinkDark = Color(0xFF7D5260)

    // Dimensioni e tipografia
    val fileListIconSize: Dp = 43.2.dp
    val fileListRemoteThumbnailSize: Dp = 46.8.dp
    val fileNameFontSize = 18.sp
    val folderNameFontSize = 18.sp
    val fileDateFontSize = 12.sp
    val fileSizeFontSize = 12.sp
    val homeTitleFontSize = 32.sp
    val homeBodyFontSize = 18.sp
    val homeInfoFontSize = 14.sp

    // Indicatore di avanzamento lineare disattivato.
    const val showLinearProgress = false
}
