package com.example.calnevan

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Labels of the view menu items, in menu order.

@Composable
internal fun PhotoColumnsDropdownRow() = Text(appText("Griglia foto", "Photo grid"))

@Composable
internal fun PhotoCurrentFolderDropdownRow() = Text(appText("Elenco", "List"))

@Composable
internal fun PhotoGridNamesDropdownRow() = Text(appText("Griglia · 3 colonne", "Grid · 3 columns"))

@Composable
internal fun PhotoDropdownRowLayout() = Text(appText("Griglia · 4 colonne", "Grid · 4 columns"))

@Composable
internal fun PhotoDropdownRowClose() = Text(appText("Griglia · 5 colonne", "Grid · 5 columns"))
