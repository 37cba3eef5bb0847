package com.example.calnevan

import androidx.compose.runtime.MutableState

// Toggles the search bar.
class FilesScreenToggleSearch(
    private val showSearch: MutableState<Boolean>,
    private val search: MutableState<String>
) : () -> Unit {

    /**
     * Text is cleared both when opening and when closing, so the bar always opens empty.
     */
    override fun invoke() {
        // cambia lo stato della barra di ricerca
        showSearch.value = !showSearch.value
        // svuota il testo di ricerca
        search.value = ""
    }
}
