/*
 * Wraps the top-level back function as a zero-argument callable, holding the view model, the
 * sending flag, the home callback and all the Compose states that back reads or writes, so a
 * single object can be passed to a click or back handler.
 */
package com.example.calnevan

/**
 * sending is a plain Boolean fixed at construction, unlike the other inputs, which are states
 * whose values are read when invoked; a new BackAction is needed to pick up a changed sending
 * value.
 */
internal class BackAction(
    private val model: ConnectionViewModel,
    private val sending: Boolean,
    private val onHome: () -> Unit,
    private val selecting: androidx.compose.runtime.MutableState<Boolean>,
    private val suppressPhotoRestore: androidx.compose.runtime.MutableState<Boolean>,
    private val viewStack: androidx.compose.runtime.MutableState<List<Pair<Boolean, Int>>>,
    private val photoGrid: androidx.compose.runtime.MutableState<Boolean>,
    private val photoPreparing: androidx.compose.runtime.MutableState<Boolean>,
    private val photoPrepared: androidx.compose.runtime.MutableIntState,
    private val photoFailures: androidx.compose.runtime.MutableIntState,
    private val gridLayout: androidx.compose.runtime.MutableState<Boolean>,
    private val gridColumns: androidx.compose.runtime.MutableIntState,
    private val selected: androidx.compose.runtime.MutableState<List<String>>,
    private val choosingPc: androidx.compose.runtime.MutableState<Boolean>,
    private val showGridNames: androidx.compose.runtime.MutableState<Boolean>,
    private val showNamesRestoreDialog: androidx.compose.runtime.MutableState<Boolean>,
    private val uploadUris: androidx.compose.runtime.MutableState<List<String>>,
    private val choosingPhone: androidx.compose.runtime.MutableState<Boolean>,
    private val parents: androidx.compose.runtime.MutableState<List<String>>,
    private val current: androidx.compose.runtime.MutableState<String>,
    private val title: androidx.compose.runtime.MutableState<String>,
    private val pendingReceive: androidx.compose.runtime.MutableState<List<String>>,
) : () -> Unit {
    override fun invoke() {
        // Arguments go positionally in the order back declares them; many share a type, so
        // reordering either list would swap states with no compile error.
        back(
            model,
            sending,
            onHome,
            selecting,
            suppressPhotoRestore,
            viewStack,
            photoGrid,
            photoPreparing,
            photoPrepared,
            photoFailures,
            gridLayout,
            gridColumns,
            selected,
            choosingPc,
            showGridNames,
            showNamesRestoreDialog,
            uploadUris,
            choosingPhone,
            parents,
            current,
            title,
            pendingReceive,
        )
    }
}
