/*
 * Pairs title and message string resource ids with an argument list and a no-argument callback.
 */
package com.example.calnevan

import androidx.annotation.StringRes

data class FileActionConfirmation(
    @param:StringRes val title: Int,
    @param:StringRes val message: Int,
    val arguments: List<Any>,
    val action: () -> Unit
)
