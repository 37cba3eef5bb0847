package com.example.calnevan

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Labels of the view menu items, in menu order.

@Composable
internal fun PhotoGridDropdownRow() = Text(appText("Griglia foto", "Photo grid"))

@Composable
internal fun ListDropdownRow() = Text(appText("Elenco", "List"))

@Composable
internal fun ThreeColumnsDropdownRow() = Text(appText("Griglia · 3 colonne", "Grid · 3 columns"))

@Composable
internal fun FourColumnsDropdownRow() = Text(appText("Griglia · 4 colonne", "Grid · 4 columns"))

@Composable
internal fun FiveColumnsDropdownRow() = Text(appText("Griglia · 5 colonne", "Grid · 5 columns"))
