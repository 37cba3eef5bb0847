package com.example.calnevan

import androidx.compose.runtime.MutableState

//callback usata quando cambia il testo nel campo di ricerca
class FilesScreenSearchChanged(
    private val search: MutableState<String>
) : (String) -> Unit {

    /**
     * Stores the text unchanged; an empty string is accepted as is.
     */
    override fun invoke(newValue: String) {
        // aggiorna il valore della ricerca
        search.value = newValue
    }
}
