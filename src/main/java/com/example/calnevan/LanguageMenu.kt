package com.example.calnevan

import android.content.Context
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Header button label, with the code of the language in use. */
@Composable
internal fun LanguageButtonLabel(language: MutableState<String>) {
    Text("${appString(R.string.language_action)} · ${language.value.uppercase()}")
}

/**
 * One item per language. A choice is saved at once, relabels the UI through the language state and
 * closes the menu.
 */
@Composable
internal fun LanguageMenuItems(context: Context, language: MutableState<String>, languageMenu: MutableState<Boolean>) {
    listOf("it" to R.string.language_italian, "en" to R.string.language_english).forEach { (code, label) ->
        DropdownMenuItem(
            text = { Text(appString(label)) },
            onClick = {
                language.value = code
                AppLanguageStore.save(context, code)
                languageMenu.value = false
            }
        )
    }
}
