/*
 * Draws the app's main connection screen, or hands the whole area to a sub-screen when the screen
 * state names one. Navigation is a string key held in screen: the buttons and callbacks here write
 * a ConnectionModel key into it, and each sub-screen is given a home lambda that writes HOME back.
 * The language, theme, grid and scroll settings come in as state owned by the caller. Anything one
 * card writes to that shared state is read again on the next recomposition, by other cards or by
 * the file browser.
 */
package com.example.calnevan

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions

/** Schermata principale di connessione e comandi operazioni PC/telefono. */
@Composable
internal fun BoxWithConstraintsScope.ConnectionScreenContent(
    homeScroll: ScrollState,
    model: ConnectionViewModel,
    screen: MutableState<String>,
    languageMenu: MutableState<Boolean>,
    language: MutableState<String>,
    context: Context,
    darkTheme: Boolean,
    onThemeChange: (Boolean) -> Unit,
    pendingGridColumns: MutableIntState,
    defaultGridColumns: MutableIntState,
    showGridColumnsDialog: MutableState<Boolean>,
    defaultGrid: MutableState<Boolean>,
    scanner: ManagedActivityResultLauncher<ScanOptions, ScanIntentResult>,
    scanPrompt: String
) {
    // Su schermi larghi (tablet) collegamento e stato stanno affiancati.
    val wideLayout = maxWidth >= 600.dp
    // Router: every key other than home shows its own screen, and each screen's Back leads home.
    val home = { screen.value = ConnectionModel.HOME }
    // The returns mean that, for a matched key, none of the home column below is composed. A key
    // that matches none of these branches falls through and draws the home layout.
    when (screen.value) {
        // One FilesScreen serves three modes, chosen by two flags taken from the key. FILES gives
        // false,false, SEND_PHONE gives true,false and BACKUP gives false,true. The grid defaults
        // are read at composition, so a change to them redraws the browser.
        ConnectionModel.FILES, ConnectionModel.SEND_PHONE, ConnectionModel.BACKUP -> return FilesScreen(
            model, screen.value == ConnectionModel.SEND_PHONE, screen.value == ConnectionModel.BACKUP,
            defaultGrid.value, defaultGridColumns.intValue, home
        )
        ConnectionModel.WAIT -> return BackupMonitorScreen(model, home)
        ConnectionModel.RECEIVED -> return ReceivedFilesScreen(model, home)
    }

            // The scroll state is passed in rather than created here, so its position is held by
            // the caller and not by this column.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(homeScroll),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // SpaceBetween pushes the title to the left edge and the language selector to the
                // right edge.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        "SynchMyFiles",
                        // Header con selettore lingua compatto.
                        color = AppUiTokens.textPrimary,
                        style = MaterialTheme.typography.headlineLarge.copy(fontSize = AppUiTokens.homeTitleFontSize),
                        fontWeight = FontWeight.Bold
                    )
                    // The Box gives the DropdownMenu an anchor, so the menu opens at the language
                    // button.
                    Box {
                        // Tapping only sets the flag to true. The menu closes when
                        // onDismissRequest sets it back to false.
                        TextButton(onClick = { languageMenu.value = true }) { LanguageButtonLabel(language) }
                        DropdownMenu(
                            expanded = languageMenu.value,
                            onDismissRequest = { languageMenu.value = false }
                        ) {
                            LanguageMenuItems(context, language, languageMenu)
                        }
                    }
                }
                // appText receives the Italian and the English wording of the same sentence, in
                // that order, as in every text on this screen.
                Text(
                    appText(
                        "Il tuo computer, dal telefono o dal tablet.",
                        "Your computer, from your phone or tablet."
                    ),
                    color = AppUiTokens.textPrimary,
                    style = MaterialTheme.typography.bodyLarge.copy(fontSize = 16.sp)
                )
                TransferProgressCard(model)
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                ) {
                    // Content is called with ConnectionScreenAppearanceContent as its receiver, so
                    // the theme toggle inside it reports changes through onThemeChange rather than
                    // holding the theme itself.
                    with(ConnectionScreenAppearanceContent(darkTheme, onThemeChange)) { Content() }
                }

                Card(
                    modifier = Modifier.fillMaxWidth()
                ) {
                    // These are the same state objects that the FILES branch reads. A grid default
                    // changed in this card therefore applies the next time the file browser opens.
                    with(ConnectionCardContent(
                        pendingGridColumns = pendingGridColumns,
                        defaultGridColumns = defaultGridColumns,
                        showGridColumnsDialog = showGridColumnsDialog,
                        defaultGrid = defaultGrid,
                        context = context
                    )) { Content() }
                }
                // wideLayout comes from the constraints of the enclosing box. A width of 600 dp
                // places the two cards side by side, while 599 dp stacks them.
                if (wideLayout) {
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                        // Both halves have weight 1f, so the link card and the status card each
                        // take half of the row width.
                        Box(modifier = Modifier.weight(1f)) {
                            ConnectionLinkCard(model, scanner, scanPrompt)
                        }
                        Box(modifier = Modifier.weight(1f)) {
                            ConnectionStatusContent(model, language)
                        }
                    }
                } else {
                    ConnectionLinkCard(model, scanner, scanPrompt)
                    ConnectionStatusContent(model, language)
                }
            // The callback sets the key to WAIT, and the router above then replaces this layout
            // with BackupMonitorScreen.
            BackupProgressCard(model, { screen.value = ConnectionModel.WAIT })
            FileAccessCard()
PhoneFolderPermissionsCard(model)
                
                // All the navigation buttons share this rule: they are enabled only while
                // connected and while no backup is either starting or running, so no other screen
                // can be opened during any part of a backup.
                val enabled = model.connected && !model.backup.running && !model.backupStarting
                // With connected true and backupStarting true, enabled is false, so this button
                // and the three below it are greyed out together.
                Button(
                    onClick = { screen.value = ConnectionModel.FILES },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = enabled
                ) { Text(appText("Sfoglia file del PC", "Browse PC files")) }
                
                // SEND_PHONE reuses FilesScreen with its first flag set.
                OutlinedButton(
                    onClick = { screen.value = ConnectionModel.SEND_PHONE },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = enabled
                ) { Text(appText("Invia file dal telefono al PC", "Send files from phone to PC")) }
                
                // RECEIVED is routed to ReceivedFilesScreen, which gets the same home callback as
                // the other screens.
                OutlinedButton(
                    onClick = { screen.value = ConnectionModel.RECEIVED },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = enabled
                ) { Text(appText("File ricevuti", "Received files")) }
                // Unlike the three buttons above, this click handler is not an inline lambda. It
                // is the value SetScreenBackup returns for the screen state, evaluated during
                // composition.
                OutlinedButton(
                    onClick = SetScreenBackup(screen),
                    modifier = Modifier.fillMaxWidth(),
                    enabled = enabled
                ) { Text(appText("Backup PC", "PC backup")) }
                // Placed after the navigation buttons, so the message from the model appears below
                // them in the scrolling column.
                FileOperationMessage(model)
                
                // A fixed explanatory note with no state behind it. It changes only with the
                // language chosen by appText.
                Text(
                    appText(
                        "Con Ricorda dispositivo attivo, la credenziale è cifrata sul telefono. Puoi revocare il dispositivo dal PC o togliere la spunta.",
                        "When Remember device is enabled, the credential is encrypted on your phone. Revoke the device on the PC or turn this option off."
                    ),
                    color = AppUiTokens.textPrimary,
                    style = MaterialTheme.typography.bodySmall.copy(fontSize = 12.sp, fontStyle = FontStyle.Normal)
                )
            }
}
