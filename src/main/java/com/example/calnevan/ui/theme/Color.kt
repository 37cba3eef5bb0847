/*
 * Maps six theme color names to shared UI tokens: the 80-suffixed names get light variants and the
 * 40-suffixed names get dark variants.
 */
package com.example.calnevan.ui.theme

import com.example.calnevan.AppUiTokens

val Purple80 = AppUiTokens.themePurpleLight
val PurpleGrey80 = AppUiTokens.themePurpleGreyLight
val Pink80 = AppUiTokens.themePinkLight

val Purple40 = AppUiTokens.themePurpleDark
val PurpleGrey40 = AppUiTokens.themePurpleGreyDark
val Pink40 = AppUiTokens.themePinkDark
