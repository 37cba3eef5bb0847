package com.example.calnevan

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

//dropdown per le opzioni di visualizzazione dei file nella griglia di foto
class FilesScreenDropdownContent(
    // stato che indica se il sistema sta preparando le foto
    private val photoPreparing: MutableState<Boolean>,
    // contatore delle esecuzioni della griglia foto
    private val photoGridRun: MutableIntState,
    // memorizza percorsi che l'utente non vuole visualizzare
    private val photoGridOptOut: MutableState<Set<String>>,
    // cartella della vista foto
    private val photoViewFolder: MutableState<String>,
    // modalita corrente della vista foto
    private val photoGrid: MutableState<Boolean>,
    // stato principale per sapere se la cartella corrente e' in modalita grid
    private val gridLayout: MutableState<Boolean>,
    // numero di colonne per ogni riga
    private val gridColumns: MutableIntState,
    // serve a chiudere il menu quando viene scelta un opzione
    private val showViewMenu: MutableState<Boolean>,
    // mostra la tendina per scegliere se i nomi devono vedersi sulla foto

    private val showGridNamesDialog: MutableState<Boolean>
) : @Composable (ColumnScope) -> Unit {

    /**
     * Implements the composable (ColumnScope) function type, so an instance can be passed straight
     * as menu content. Each onClick is remembered and rebuilt only when one of its state holders
     * changes.
     */
    @Composable
    override fun invoke(scope: ColumnScope) {
        // prima voce del menu
        DropdownMenuItem(
            text = {
                //titolo
                PhotoGridDropdownRow()
            },
            // l'azione viene ricreata solo quando cambia uno degli stati usati
            onClick = remember(
                photoPreparing, photoGridRun, photoGridOptOut, photoViewFolder,
                photoGrid, gridLayout, gridColumns, showViewMenu
            ) {
                // Only this first item receives photoPreparing and photoGridRun. Its remember keys
                // list exactly the eight holders passed here; keep both lists in step, or a
                // replaced holder would stay captured in the old action.
                PhotoGridOnSelected(
                    photoPreparing = photoPreparing,
                    photoGridRun = photoGridRun,
                    photoGridOptOut = photoGridOptOut,
                    photoViewFolder = photoViewFolder,
                    photoGrid = photoGrid,
                    gridLayout = gridLayout,
                    gridColumns = gridColumns,
                    showViewMenu = showViewMenu
                )
            }
        )
        // seconda voce del menu
        DropdownMenuItem(
            // testo descrittivo dell'azione
            text = {
                //titolo
                ListDropdownRow()
            },
            onClick = remember(photoGrid, photoGridOptOut, photoViewFolder, gridLayout, showViewMenu) {
                // This item gets neither gridColumns nor showGridNamesDialog, so its key list
                // holds just the five holders below.
                ExitPhotoGridToList(
                    photoGrid = photoGrid,
                    photoGridOptOut = photoGridOptOut,
                    photoViewFolder = photoViewFolder,
                    gridLayout = gridLayout,
                    showViewMenu = showViewMenu
                )
            }
        )
        // terza voce del menu
        DropdownMenuItem(
            text = { ThreeColumnsDropdownRow() },
            onClick = remember(
                photoGrid, photoGridOptOut, photoViewFolder, gridLayout,
                gridColumns, showViewMenu, showGridNamesDialog
            ) {
                // Items three to five share the same seven holders as keys and arguments.
                // showGridNamesDialog reaches only these three actions.
                ThreeColumnsGrid(
                    photoGrid = photoGrid,
                    photoGridOptOut = photoGridOptOut,
                    photoViewFolder = photoViewFolder,
                    gridLayout = gridLayout,
                    gridColumns = gridColumns,
                    showViewMenu = showViewMenu,
                    showGridNamesDialog = showGridNamesDialog
                )
            }
        )
        // quarta voce del menu
        DropdownMenuItem(
            text = { FourColumnsDropdownRow() },
            onClick = remember(
                photoGrid, photoGridOptOut, photoViewFolder, gridLayout,
                gridColumns, showViewMenu, showGridNamesDialog
            ) {
                // Same seven keys as the third item; change the key list and the arguments
                // together.
                FourColumnsGrid(
                    photoGrid = photoGrid,
                    photoGridOptOut = photoGridOptOut,
                    photoViewFolder = photoViewFolder,
                    gridLayout = gridLayout,
                    gridColumns = gridColumns,
                    showViewMenu = showViewMenu,
                    showGridNamesDialog = showGridNamesDialog
                )
            }
        )
        // quinta voce del menu
        DropdownMenuItem(
            text = { FiveColumnsDropdownRow() },
            onClick = remember(
                photoGrid, photoGridOptOut, photoViewFolder, gridLayout,
                gridColumns, showViewMenu, showGridNamesDialog
            ) {
                // The closing item still receives every grid holder, so the same key and argument
                // rule applies.
                FiveColumnsGrid(
                    photoGrid = photoGrid,
                    photoGridOptOut = photoGridOptOut,
                    photoViewFolder = photoViewFolder,
                    gridLayout = gridLayout,
                    gridColumns = gridColumns,
                    showViewMenu = showViewMenu,
                    showGridNamesDialog = showGridNamesDialog
                )
            }
        )
    }
}
