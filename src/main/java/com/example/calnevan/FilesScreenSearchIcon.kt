package com.example.calnevan

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

//lambda che restituisce l'icona da mostrare nel bottone di ricerca
class FilesScreenSearchIcon(
    private val showSearch: MutableState<Boolean>
) : @Composable () -> Unit {

    /**
     * Reading showSearch.value here subscribes the icon, so it recomposes on each toggle.
     */
    @Composable
    override fun invoke() {
        // Image and description come from the same flag, so accessibility text always matches the
        // shown icon.
        Icon(
            // se la ricerca e' aperta mostra una X, altrimenti una lente
            imageVector = if (showSearch.value)
                Icons.Outlined.Close
            else
                Icons.Outlined.Search,
            contentDescription = if (showSearch.value)
                "Chiudi ricerca"
            else
                "Cerca",
            // colore dell'icona
            tint = AppUiTokens.textPrimary
        )
    }
}
