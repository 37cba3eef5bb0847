package com.example.calnevan

import androidx.compose.runtime.MutableState

//callback usata quando si cancella il testo della ricerca
class FilesScreenClearSearch(
    private val search: MutableState<String>
) : () -> Unit {

    /**
     * Resets only the text; showSearch is untouched, so the bar stays open.
     */
    override fun invoke() {
        // resetta la ricerca
        search.value = ""
    }
}
