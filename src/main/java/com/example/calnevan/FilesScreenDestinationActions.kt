package com.example.calnevan

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Cancels a destination choice: the picker closes and what waited for it is dropped. */
internal class CancelDestinationChoice(
    private val choosing: MutableState<Boolean>,
    private val pending: MutableState<List<String>>
) : () -> Unit {
    override fun invoke() {
        choosing.value = false
        pending.value = emptyList()
    }
}

/**
 * "Save here" on the phone: after confirmation the PC selection is received into the shown phone
 * folder and the picker closes.
 */
internal class SaveHereAction(
    private val current: MutableState<String>,
    private val pendingReceive: MutableState<List<String>>,
    private val model: ConnectionViewModel,
    private val context: Context,
    private val choosingPhone: MutableState<Boolean>,
    private val selected: MutableState<List<String>>,
    private val pendingConfirmation: MutableState<FileActionConfirmation?>
) : () -> Unit {
    override fun invoke() {
        val folder = current.value
        val files = model.receiveSelection
        pendingConfirmation.value = FileActionConfirmation(
            R.string.confirm_copy_title,
            R.string.confirm_copy_message,
            listOf(pendingReceive.value.size, PhoneReceiveDestination.label(context, folder))
        ) {
            model.receiveIntoFolder(context, folder, files)
            choosingPhone.value = false
            pendingReceive.value = emptyList()
            selected.value = emptyList()
        }
    }
}

// Button labels are built as lambdas: a class of a composable type with a receiver can't be handed
// to Button as its content.
internal fun saveHereLabel(
    pendingReceive: MutableState<List<String>>
): @Composable RowScope.() -> Unit = {
    Text(appString(R.string.action_save_here, pendingReceive.value.size))
}

/**
 * "Send here" or, for a backup, "Create the ZIP here" in the shown PC folder, after confirmation.
 */
internal class SendHereAction(
    private val model: ConnectionViewModel,
    private val backup: Boolean,
    private val uploadUris: MutableState<List<String>>,
    private val choosingPc: MutableState<Boolean>,
    private val selecting: MutableState<Boolean>,
    private val selected: MutableState<List<String>>,
    private val context: Context,
    private val pendingConfirmation: MutableState<FileActionConfirmation?>
) : () -> Unit {
    override fun invoke() {
        val sources = uploadUris.value
        val destination = model.folder
        pendingConfirmation.value = FileActionConfirmation(
            if (backup) R.string.confirm_backup_title else R.string.confirm_send_title,
            if (backup) R.string.confirm_backup_message else R.string.confirm_send_message,
            listOf(sources.size, model.folderLabel)
        ) {
            // A backup sends PC paths, a send the phone files' URIs.
            if (backup) model.backupPc(sources, destination) else model.send(context, sources.map(Uri::parse), destination)
            choosingPc.value = false
            uploadUris.value = emptyList()
            selecting.value = false
            selected.value = emptyList()
        }
    }
}

internal fun sendHereLabel(
    backup: Boolean,
    uploadUris: MutableState<List<String>>
): @Composable RowScope.() -> Unit = {
    Text(appString(if (backup) R.string.action_create_zip_here else R.string.action_send_here, uploadUris.value.size))
}

internal object FilesScreenButtonContent {
    // The loading placeholder is the bare surface.
    val loadingPlaceholder: @Composable () -> Unit = {}
    val cancelDestinationLabel: @Composable RowScope.() -> Unit = { Text(appText("Annulla destinazione", "Cancel destination")) }
}
