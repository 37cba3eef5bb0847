/*
 * Runs when the selection action fires and moves the chosen paths out of the shared selection into
 * a destination picker. With sending or backup set, it stages the paths as uploads and opens the
 * PC picker; otherwise it stores the matching model entries for receiving and opens the phone
 * picker at its root. Both branches empty the selection and leave selection mode.
 */
package com.example.calnevan

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import kotlin.Pair

internal class ReceiveOrUploadAction(
    private val sending: Boolean,
    private val backup: Boolean,
    private val model: ConnectionViewModel,
    private val showDestinationContext: MutableState<Boolean>,
    private val selected: MutableState<List<String>>,
    private val uploadUris: MutableState<List<String>>,
    private val choosingPc: MutableState<Boolean>,
    private val selecting: MutableState<Boolean>,
    private val viewStack: MutableState<List<Pair<Boolean, Int>>>,
    private val pendingReceive: MutableState<List<String>>,
    private val choosingPhone: MutableState<Boolean>,
    private val current: MutableState<String>,
    private val parents: MutableState<List<String>>,
    private val title: MutableState<String>,
    private val allowed: MutableState<Boolean>,
    private val context: Context,
    private val access: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val legacyAccess: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>
) : () -> Unit {
    override fun invoke() {
        // Set before branching, so both pickers appear with the destination view showing.
        showDestinationContext.value = true
        if (sending || backup) {
            // This must run before selected is reset below, or the upload list would end up empty.
            uploadUris.value = selected.value
            choosingPc.value = true
            selecting.value = false
            selected.value = emptyList()
            // Clearing viewStack keeps earlier navigation entries out of the PC picker.
            viewStack.value = emptyList()
            model.refresh("")
        } else {
            // Only paths that match an entry in model.entries reach receiveSelection, while
            // pendingReceive keeps every selected path.
            model.receiveSelection = model.entries.filter { it.path in selected.value }
            pendingReceive.value = selected.value
            selected.value = emptyList()
            selecting.value = false
            choosingPhone.value = true
            // Resetting current and parents together opens the phone picker at the top level with
            // no back history.
            current.value = phoneRoot()
            parents.value = emptyList()
            title.value = "Memoria interna"
            // Access is requested only while allowed is false, and the picker stays open without
            // waiting for the result.
            if (!allowed.value) {
                requestAccess(context, access, legacyAccess)
            }
        }
    }
}
