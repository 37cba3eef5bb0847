/*
 * Builds the app Typography from Material 3's fifteen default text styles, swapping only the font
 * family on each one. The new family is a Roboto family backed by a single variable font resource.
 * Sizes, weights, line heights and letter spacing all stay at Material's defaults.
 */
package com.example.calnevan.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import com.example.calnevan.R

/**
 * Each entry registers the same file under one weight, so the family has a match for every style
 * weight from Thin to Black.
 */
private val Roboto = FontFamily(
    Font(R.font.roboto_variable, FontWeight.Thin),
    Font(R.font.roboto_variable, FontWeight.ExtraLight),
    Font(R.font.roboto_variable, FontWeight.Light),
    Font(R.font.roboto_variable, FontWeight.Normal),
    Font(R.font.roboto_variable, FontWeight.Medium),
    Font(R.font.roboto_variable, FontWeight.SemiBold),
    Font(R.font.roboto_variable, FontWeight.Bold),
    Font(R.font.roboto_variable, FontWeight.ExtraBold),
    Font(R.font.roboto_variable, FontWeight.Black),
)

/**
 * Default Material 3 styles, used only as the template copied below.
 */
private val BaseTypography = Typography()

val Typography = Typography(
    displayLarge = BaseTypography.displayLarge.roboto(),
    displayMedium = BaseTypography.displayMedium.roboto(),
    displaySmall = BaseTypography.displaySmall.roboto(),
    headlineLarge = BaseTypography.headlineLarge.roboto(),
    headlineMedium = BaseTypography.headlineMedium.roboto(),
    headlineSmall = BaseTypography.headlineSmall.roboto(),
    titleLarge = BaseTypography.titleLarge.roboto(),
    titleMedium = BaseTypography.titleMedium.roboto(),
    titleSmall = BaseTypography.titleSmall.roboto(),
    bodyLarge = BaseTypography.bodyLarge.roboto(),
    bodyMedium = BaseTypography.bodyMedium.roboto(),
    bodySmall = BaseTypography.bodySmall.roboto(),
    labelLarge = BaseTypography.labelLarge.roboto(),
    labelMedium = BaseTypography.labelMedium.roboto(),
    labelSmall = BaseTypography.labelSmall.roboto(),
)

/**
 * copy keeps every other property of the style and replaces only fontFamily.
 */
private fun TextStyle.roboto(): TextStyle = copy(fontFamily = Roboto)
