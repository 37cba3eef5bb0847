/*
 * Composable function object for the files screen's bottom area. It reads the connection model and
 * the caller's state holders, picks one group of controls by priority and hands those same holders
 * to the button action objects, so the actions change state that the caller also reads. The
 * operation message is drawn after whichever group is chosen.
 */
package com.example.calnevan

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import java.io.File

/**
 * The MutableState parameters are shared with the caller. The plain Boolean parameters
 * (folderLoading, backup, sending) are fixed for this instance, so a change to them only shows if
 * a new instance is built.
 */
class FilesScreenActionArea(
    private val model: ConnectionViewModel,
    private val folderLoading: Boolean,
    private val folderLoadingAlpha: Animatable<Float, AnimationVector1D>,
    private val choosingPc: MutableState<Boolean>,
    private val uploadUris: MutableState<List<String>>,
    private val locationAccent: Color,
    private val choosingPhone: MutableState<Boolean>,
    private val pendingReceive: MutableState<List<String>>,
    private val allowed: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val localError: MutableState<String>,
    private val current: MutableState<String>,
    private val context: Context,
    private val selected: MutableState<List<String>>,
    private val pendingConfirmation: MutableState<FileActionConfirmation?>,
    private val backup: Boolean,
    private val selecting: MutableState<Boolean>,
    private val sending: Boolean,
    private val showDestinationContext: MutableState<Boolean>,
    private val viewStack: MutableState<List<Pair<Boolean, Int>>>,
    private val parents: MutableState<List<String>>,
    private val title: MutableState<String>,
    private val access: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val legacyAccess: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>
) : @Composable() () -> Unit {
    // Bottom action area: progress cards while busy, otherwise the buttons for the current picking mode.
    @Composable()
    override fun invoke() = Column(Modifier
                        .fillMaxWidth()
                        .padding(16.dp), Arrangement.spacedBy(8.dp), Alignment.Start, content = {
            when {
                // The branches are tried in order and only the first match is drawn. An active or
                // starting backup hides every button, even while a destination is being chosen. If
                // no branch matches, only the message below the column content appears.
                model.backup.running || model.backupStarting -> {
                    BackupProgressCard(model)
                }
                model.transferring -> {
                    TransferProgressCard(model)
                }
                // Shown in place of the mode buttons while a folder loads.
                folderLoading -> {
                    // The placeholder's alpha is read from the animation during composition, so
                    // its fade plays across recompositions.
                    Surface(Modifier
                                .fillMaxWidth()
                                .heightIn(min = 40.8.dp)
                                .alpha(folderLoadingAlpha.value), ButtonDefaults.shape, MaterialTheme.colorScheme.surfaceVariant, content = FilesScreenButtonContent.loadingPlaceholder)
                    // While loading, cancel is offered only when choosing a PC destination; in
                    // phone mode the placeholder is the only control.
                    if (choosingPc.value) {
                        // remember is keyed on the two state holders, so the same cancel callback
                        // is kept until either holder object changes.
                        TextButton(remember(choosingPc, uploadUris) { CancelDestinationChoice(choosingPc, uploadUris) }, content = FilesScreenButtonContent.cancelDestinationLabel)
                    }
                }
                choosingPhone.value -> {
                    // Enabled only when connected, allowed, not loading and with no local error.
                    // Because && short-circuits, the write check on the current path runs only if
                    // all of those pass, and it runs again on each recomposition.
                    Button(SaveHereAction(current, pendingReceive, model, context, choosingPhone, selected, pendingConfirmation), Modifier.fillMaxWidth(), model.connected && allowed.value && !loading.value && localError.value.isBlank() && File(current.value).canWrite(), colors = ButtonDefaults
                            .buttonColors(locationAccent, MaterialTheme.colorScheme.onPrimary), content = saveHereLabel(pendingReceive))
                    TextButton(remember(choosingPhone, pendingReceive) { CancelDestinationChoice(choosingPhone, pendingReceive) }, content = FilesScreenButtonContent.cancelDestinationLabel)
                }
                choosingPc.value -> {
                    // Sending also needs a real, fully listed PC folder: it is disabled on the
                    // virtual root, while a listing runs, or when the listing reported an error.
                    Button(SendHereAction(model, backup, uploadUris, choosingPc, selecting, selected, context, pendingConfirmation), Modifier.fillMaxWidth(), model.connected && !model.backup.running && !model.backupStarting && !model.virtualRoot && !model.listing && model.listError.isBlank(), colors = ButtonDefaults
                            .buttonColors(locationAccent, MaterialTheme.colorScheme.onPrimary), content = sendHereLabel(backup, uploadUris))
                    TextButton(remember(choosingPc, uploadUris) { CancelDestinationChoice(choosingPc, uploadUris) }, content = FilesScreenButtonContent.cancelDestinationLabel)
                }
                selecting.value -> {
                    // Enabled once at least one item is selected and the model is connected. The
                    // action receives both permission launchers along with the view and navigation
                    // state.
                    Button(ReceiveOrUploadAction(sending, backup, model, showDestinationContext, selected, uploadUris, choosingPc, selecting, viewStack, pendingReceive, choosingPhone, current, parents, title, allowed, context, access, legacyAccess), Modifier.fillMaxWidth(), selected.value.isNotEmpty() && model.connected, colors = ButtonDefaults
                            .buttonColors(locationAccent, MaterialTheme.colorScheme.onPrimary), content = ActionButtonLabel(sending, backup, selected).Content)
                }
            }
            FileOperationMessage(model)
        })
}
