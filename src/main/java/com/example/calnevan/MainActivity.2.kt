package com.example.calnevan

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun ConnectionScreen(
    model: ConnectionViewModel,
    monitorRequested: Boolean,
    darkTheme: Boolean,
    onThemeChange: (Boolean) -> Unit,
    onConsumed: () -> Unit
) {
    val context = LocalContext.current
    var language by rememberSaveable { mutableStateOf(AppLanguageStore.load(context) ?: "it") }
    // The dialog is forced only when no language has been stored yet. Until then the UI uses the
    // "it" default from the line above.
    var showLanguageDialog by rememberSaveable { mutableStateOf(AppLanguageStore.load(context) == null) }
    var languageMenu by remember { mutableStateOf(false) }
    var screen by rememberSaveable { mutableStateOf("home") }
    var imagePreviewInfoAcknowledged by rememberSaveable { mutableStateOf(false) }
    var defaultGrid by rememberSaveable { mutableStateOf(FileViewPreferences.loadGrid(context)) }
    var defaultGridColumns by rememberSaveable { mutableIntStateOf(FileViewPreferences.loadColumns(context)) }
    var showGridColumnsDialog by rememberSaveable { mutableStateOf(false) }
    var pendingGridColumns by rememberSaveable { mutableIntStateOf(defaultGridColumns) }
    // The result is ignored; the stored "asked" flag is what stops a second request.
    val notificationPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
        onResult = { }
    )
    // Keyed on model.connected, so this runs again on each connect or disconnect. The "asked" flag
    // is written before launching, so the system prompt is requested at most once, even if it is
    // denied or dismissed.
    LaunchedEffect(model.connected) {
        if (model.connected && Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            val settings = context.getSharedPreferences("notification_settings", Context.MODE_PRIVATE)
            if (!settings.getBoolean("asked", false)) {
                settings.edit().putBoolean("asked", true).apply()
                notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }
    // onConsumed clears the request, so the jump to the monitor screen happens once per request,
    // not on every recomposition.
    LaunchedEffect(monitorRequested) {
        if (monitorRequested) {
            screen = "monitor"
            onConsumed()
        }
    }

    // Everything inside reads the current language through LocalAppLanguage, so a radio tap
    // relabels the UI at once.
    CompositionLocalProvider(LocalAppLanguage provides language) {
        Box(
            Modifier
                .fillMaxSize()
                .background(AppUiTokens.backgroundHomePage)
        ) {
            AnimatedContent(
                targetState = screen,
                modifier = Modifier.fillMaxSize(),
                transitionSpec = { fadeIn() togetherWith fadeOut() },
                label = "screen-transition"
            ) { targetScreen ->
                ConnectionScreenContent(model, targetScreen, languageMenu, language, context, darkTheme, onThemeChange, pendingGridColumns, defaultGridColumns, showGridColumnsDialog, defaultGrid)
            }

            model.openedVideo?.let { video ->
                VideoPlaybackDialog(video = video, onDismiss = { dismissOpenedVideo(model) })
            }

            // Phone prompts are chained so at most one shows at a time, and none while the
            // language or grid dialog is open. The copy-diff prompt wins, then storage space, then
            // folder access.
            if (!showLanguageDialog && !showGridColumnsDialog) {
                PhoneCopyDiffDialog(model)
                if (model.copyDiffPrompt == null) {
                    PhoneStorageSpaceDialog(model)
                }
                if (model.storageSpacePrompt == null && model.copyDiffPrompt == null) {
                    PhoneFolderAccessDialog(model)
                    // The incoming offer dialog shows only when there is no offer or its folderId
                    // is blank. An offer that names a folder waits for the folder-access prompt to
                    // clear.
                    if (model.phoneAccessPrompt == null && model.incomingPhoneOffer?.folderId.isNullOrBlank()) {
                        IncomingPhoneOfferDialog(model)
                    }
                    // Received files can only be opened once no incoming offer is pending.
                    if (model.incomingPhoneOffer == null) {
                        OpenReceivedFilesDialog(model)
                    }
                }
            }

            // Radio taps change only pendingGridColumns. defaultGridColumns and the saved
            // preference change only on OK, and Cancel leaves both as they were.
            if (showGridColumnsDialog) {
                AlertDialog(
                    onDismissRequest = { showGridColumnsDialog = false },
                    confirmButton = {
                        TextButton(onClick = {
                            defaultGridColumns = pendingGridColumns
                            FileViewPreferences.save(context, defaultGrid, pendingGridColumns)
                            showGridColumnsDialog = false
                        }) {
                            Text("OK")
                        }
                    },
                    dismissButton = {
                        TextButton(onClick = { showGridColumnsDialog = false }) {
                            Text("Cancel")
                        }
                    },
                    title = { Text("Grid columns") },
                    text = {
                        Column {
                            // The column count is limited to 2, 3 or 4.
                            for (columns in 2..4) {
                                RadioButtonRow(
                                    label = columns.toString(),
                                    selected = pendingGridColumns == columns,
                                    onSelect = { pendingGridColumns = columns }
                                )
                            }
                        }
                    }
                )
            }

            // Destination setup is offered only on the home screen and only when no other phone
            // prompt is pending.
            if (screen == "home" && model.phoneAccessPrompt == null && model.receivedPhoneFiles.isEmpty() && model.incomingPhoneOffer == null && !showLanguageDialog) {
                PhoneDestinationSetupDialog(model)
            }

            // Acknowledgement lives only in saveable UI state, so the notice returns on a fresh
            // launch. It shows only on the receive or backup screen, with no other phone prompt
            // pending.
            if (
                !showLanguageDialog &&
                model.phoneAccessPrompt == null &&
                model.receivedPhoneFiles.isEmpty() &&
                model.incomingPhoneOffer == null &&
                !imagePreviewInfoAcknowledged &&
                (screen == "receive" || screen == "backup")
            ) {
                AlertDialog(
                    onDismissRequest = { imagePreviewInfoAcknowledged = true },
                    confirmButton = {
                        TextButton(onClick = { imagePreviewInfoAcknowledged = true }) {
                            Text("OK")
                        }
                    },
                    title = { Text("Image previews") },
                    text = { Text("Previews are loaded from the connected device.") }
                )
            }

            // The first-run choice can only be closed with OK. Each radio tap already saves, so OK
            // only re-saves the current value.
            if (showLanguageDialog) {
                // The first language choice cannot be dismissed without confirming
                AlertDialog(
                    onDismissRequest = { },
                    confirmButton = {
                        TextButton(onClick = {
                            AppLanguageStore.save(context, language)
                            showLanguageDialog = false
                        }) {
                            Text("OK")
                        }
                    },
                    title = { Text(context.getString(R.string.app_name)) },
                    text = {
                        Column {
                            RadioButtonRow(
                                label = "Italiano",
                                selected = language == "it",
                                onSelect = {
                                    language = "it"
                                    AppLanguageStore.save(context, "it")
                                }
                            )
                            RadioButtonRow(
                                label = "English",
                                selected = language == "en",
                                onSelect = {
                                    language = "en"
                                    AppLanguageStore.save(context, "en")
                                }
                            )
                        }
                    }
                )
            }
        }
    }
}

@Composable
private fun RadioButtonRow(
    label: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onSelect: () -> Unit
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .selectable(selected = selected, role = Role.RadioButton, onClick = onSelect),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // onClick is null so the row's selectable handles the tap and accessibility role. This
        // avoids a second click target, and the row keeps a 48dp minimum touch height.
        RadioButton(selected = selected, onClick = null, modifier = Modifier.size(32.dp))
        // The weight lets the label take the remaining width, and it stays on one line.
        Text(label, modifier = Modifier.weight(1f), softWrap = false, maxLines = 1)
    }
}

/**
 * Most styles are scaled to 80%, e.g. 16sp/24sp becomes 12.8sp/19.2sp. labelLarge is instead
 * pinned to 13sp/18sp.
 */
private fun compactHomeTypography(source: Typography): Typography {
    fun TextStyle.compact(): TextStyle = copy(
        fontSize = fontSize * 0.8f,
        lineHeight = lineHeight * 0.8f
    )
    return source.copy(
        displayLarge = source.displayLarge.compact(),
        displayMedium = source.displayMedium.compact(),
        displaySmall = source.displaySmall.compact(),
        headlineLarge = source.headlineLarge.compact(),
        headlineMedium = source.headlineMedium.compact(),
        headlineSmall = source.headlineSmall.compact(),
        titleLarge = source.titleLarge.compact(),
        titleMedium = source.titleMedium.compact(),
        titleSmall = source.titleSmall.compact(),
        bodyLarge = source.bodyLarge.compact(),
        bodyMedium = source.bodyMedium.compact(),
        bodySmall = source.bodySmall.compact(),
        labelLarge = source.labelLarge.copy(fontSize = 13.sp, lineHeight = 18.sp),
        labelMedium = source.labelMedium.compact(),
        labelSmall = source.labelSmall.compact()
    )
}
