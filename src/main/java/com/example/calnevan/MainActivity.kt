/*
 * Hosts the app's only Compose activity and the screen tree below it. MainActivity sets the splash
 * exit, the window theme and the bar colours from the stored dark-theme flag before any content is
 * drawn. It also turns a "monitor_backup" intent extra into the monitorRequested state.
 * ConnectionScreen reads that flag, switches to the "monitor" screen and clears it through
 * onConsumed. It keeps language, current screen, grid-view preferences and dialog flags in
 * saveable state holders, and layers the model's dialogs over the animated content in a fixed
 * order of priority. Theme changes go back up through onThemeChange, which saves the choice and
 * recomposes CalneVanTheme with it.
 */
package com.example.calnevan

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color as AndroidColor
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.WindowCompat
import com.example.calnevan.ui.theme.CalneVanTheme
import com.journeyapps.barcodescanner.ScanContract

class MainActivity : ComponentActivity() {
    /**
     * Scoped to the activity through viewModels, so the same model instance is kept across
     * configuration changes and shared with ConnectionScreen.
     */
    private val model by viewModels<ConnectionViewModel>()
    /**
     * Compose state, so setting it from onNewIntent recomposes ConnectionScreen. It becomes true
     * only from the intent extra and goes back to false through onConsumed once the screen has
     * switched.
     */
    private var monitorRequested by mutableStateOf(false)

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later reads of intent return this new intent rather than the one that
        // first created the activity.
        setIntent(intent)
        monitorRequested = intent.getBooleanExtra("monitor_backup", false)
    }

    override fun onStart() {
        super.onStart()
        // Runs on every onStart, so monitoring is resumed each time the activity comes back into
        // view, not only on first launch.
        model.resumeBackupMonitoring()
    }

    override fun onResume() {
        super.onResume()
        // Re-reads the stored flag on each resume so the status bar matches the saved choice even
        // if it changed while the activity was paused.
        applyStatusBarTheme(AppAppearanceStore.loadDarkTheme(this))
        // runCatching swallows any exception from preparing the destination or from the refresh,
        // so a failure there does not stop onResume.
        runCatching {
            PhoneReceiveDestination.prepare(this)
            model.refreshPhoneDestination()
        }
    }

    /**
     * Dark gives a black bar with light icons; light gives rgb(248, 250, 252) with dark icons,
     * because isAppearanceLightStatusBars is set to the inverse of darkTheme.
     */
    private fun applyStatusBarTheme(darkTheme: Boolean) {
        window.statusBarColor = if (darkTheme) AndroidColor.BLACK else AndroidColor.rgb(248, 250, 252)
        // isStatusBarContrastEnforced exists only from API 29 (Q); turning it off stops the system
        // from drawing its own scrim over the chosen colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isStatusBarContrastEnforced = false
        }
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = !darkTheme
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Read before super.onCreate because the theme resource passed to setTheme has to be
        // chosen before the activity builds its window.
        val initialDarkTheme = AppAppearanceStore.loadDarkTheme(this)
        // installSplashScreen must be called before super.onCreate, so it comes first here.
        val splashScreen = installSplashScreen()
        setTheme(if (initialDarkTheme) R.style.Theme_CalneVan_App_Dark else R.style.Theme_CalneVan_App)
        // The exit listener fades the splash view to alpha 0 over 320 ms. The status bar is
        // applied when the fade starts and again after removal, re-reading the stored flag each
        // time.
        splashScreen.setOnExitAnimationListener { splash ->
            applyStatusBarTheme(AppAppearanceStore.loadDarkTheme(this))
            splash.view.animate()
                .alpha(0f)
                .setDuration(320L)
                .withEndAction {
                    // Removal runs in the end action, so the splash view stays attached until the
                    // fade has finished.
                    splash.remove()
                    applyStatusBarTheme(AppAppearanceStore.loadDarkTheme(this))
                }
                .start()
        }
        super.onCreate(savedInstanceState)
        // Uses the same two colours as applyStatusBarTheme, so the window background matches the
        // bar before Compose draws its first frame.
        val initialBackground = if (initialDarkTheme) AndroidColor.BLACK else AndroidColor.rgb(248, 250, 252)
        window.setBackgroundDrawable(ColorDrawable(initialBackground))
        // With decor fitting on, content is laid out clear of the system bars, so the bar colours
        // set here show around the content rather than under it.
        WindowCompat.setDecorFitsSystemWindows(window, true)
        applyStatusBarTheme(initialDarkTheme)
        // A recreated activity has consumed its intent's request already.
        monitorRequested = savedInstanceState == null && intent.getBooleanExtra("monitor_backup", false)
        setContent {
            // Saveable state seeded from the store, so the choice survives recreation.
            // onThemeChange writes both this state and the store, keeping them equal.
            var darkTheme by rememberSaveable { mutableStateOf(AppAppearanceStore.loadDarkTheme(this)) }
            CalneVanTheme(darkTheme = darkTheme) {
                // Read inside CalneVanTheme, after the theme has been chosen, and converted to
                // ARGB for the platform window calls below.
                val background = AppUiTokens.backgroundHomePage.toArgb()
                // SideEffect runs after every successful composition, so the window background,
                // status bar and navigation bar all follow each theme change.
                SideEffect {
                    window.setBackgroundDrawable(ColorDrawable(background))
                    applyStatusBarTheme(darkTheme)
                    window.navigationBarColor = background
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        window.isNavigationBarContrastEnforced = false
                    }
                    WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightNavigationBars = !darkTheme
                }
                // onConsumed resets monitorRequested to false, so the screen switches to "monitor"
                // only once for each intent that sets the extra.
                ConnectionScreen(
                    model = model,
                    monitorRequested = monitorRequested,
                    darkTheme = darkTheme,
                    onThemeChange = { enabled ->
                        darkTheme = enabled
                        AppAppearanceStore.saveDarkTheme(this@MainActivity, enabled)
                    },
                    onConsumed = { monitorRequested = false },
                )
            }
        }
    }
}

/**
 * Root screen: owns the saveable UI state, the permission and QR launchers, the animated screen
 * content and every dialog, which it shows in order of priority.
 */
@Composable
private fun ConnectionScreen(
    model: ConnectionViewModel,
    monitorRequested: Boolean,
    darkTheme: Boolean,
    onThemeChange: (Boolean) -> Unit,
    onConsumed: () -> Unit
) {
    val context = LocalContext.current
    // Falls back to "it" when nothing is saved. In that case the dialog flag below starts true, so
    // a first launch always asks for a language.
    val languageState = rememberSaveable { mutableStateOf(AppLanguageStore.load(context) ?: "it") }
    var language by languageState
    var showLanguageDialog by rememberSaveable { mutableStateOf(AppLanguageStore.load(context) == null) }
    // Plain remember rather than rememberSaveable, so an open language menu closes when the
    // activity is recreated.
    val languageMenuState = remember { mutableStateOf(false) }
    // Screen keys are plain strings; this function itself uses "home", "monitor", "receive" and
    // "backup".
    val screenState = rememberSaveable { mutableStateOf("home") }
    var screen by screenState
    var imagePreviewInfoAcknowledged by rememberSaveable { mutableStateOf(false) }
    val defaultGridState = rememberSaveable { mutableStateOf(FileViewPreferences.loadGrid(context)) }
    var defaultGrid by defaultGridState
    val defaultGridColumnsState = rememberSaveable { mutableIntStateOf(FileViewPreferences.loadColumns(context)) }
    var defaultGridColumns by defaultGridColumnsState
    val showGridColumnsDialogState = rememberSaveable { mutableStateOf(false) }
    var showGridColumnsDialog by showGridColumnsDialogState
    // Starts from the saved column count and holds the dialog's choice until it is confirmed.
    // Cancelling leaves defaultGridColumns unchanged.
    val pendingGridColumnsState = rememberSaveable { mutableIntStateOf(defaultGridColumns) }
    var pendingGridColumns by pendingGridColumnsState
    // Created outside AnimatedContent, so every screen shown inside it is handed the same scroll
    // state.
    val homeScroll = rememberScrollState()
    // The result is ignored, because the request is made at most once and nothing here depends on
    // whether it was granted.
    val notificationPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
        onResult = { }
    )
    // A scanned QR payload goes straight to connect; a cancelled scan returns null contents.
    val scanner = rememberLauncherForActivityResult(ScanContract()) { result ->
        result.contents?.let { model.connect(it) }
    }
    // Re-runs whenever model.connected changes. It asks only when connected, on API 33 or higher,
    // without the permission and never asked before. The "asked" flag is written before launching,
    // so a denied or dismissed prompt is not shown again.
    LaunchedEffect(model.connected) {
        if (model.connected && Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            val settings = context.getSharedPreferences("notification_settings", Context.MODE_PRIVATE)
            if (!settings.getBoolean("asked", false)) {
                settings.edit().putBoolean("asked", true).apply()
                notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }
    // Setting screen to "monitor" and then calling onConsumed flips the key to false. The
    // relaunched effect then does nothing.
    LaunchedEffect(monitorRequested) {
        if (monitorRequested) {
            screen = "monitor"
            onConsumed()
        }
    }

    // Descendants read the current language code through LocalAppLanguage, so changing language
    // recomposes every piece of text below.
    CompositionLocalProvider(LocalAppLanguage provides language) {
        Box(
            Modifier
                .fillMaxSize()
                .background(AppUiTokens.backgroundHomePage)
        ) {
            // Crossfades whenever screen changes; the label only names the transition for tooling.
            AnimatedContent(
                targetState = screen,
                modifier = Modifier.fillMaxSize(),
                transitionSpec = { fadeIn() togetherWith fadeOut() },
                label = "screen-transition"
            ) { targetScreen ->
                // The home content uses the compact type scale.
                MaterialTheme(typography = compactHomeTypography(MaterialTheme.typography)) {
                    BoxWithConstraints(Modifier.fillMaxSize().padding(16.dp)) {
                        // State holders are passed rather than values, so the content can both
                        // read and change the screen, language, theme and grid settings.
                        ConnectionScreenContent(homeScroll, model, screenState, languageMenuState, languageState, context, darkTheme, onThemeChange, pendingGridColumnsState, defaultGridColumnsState, showGridColumnsDialogState, defaultGridState,
                            scanner, appText("Scansiona il QR di SynchMyFiles sul PC", "Scan the SynchMyFiles QR code on the PC"))
                    }
                }
            }

            // Each media dialog is shown while its request on the model is non-null; onClose asks
            // the model to clear it.
            model.openedVideo?.let { video ->
                VideoPlaybackDialog(request = video, onClose = { model.closeVideo() })
            }
            model.openedPhoto?.let { photo ->
                ProgressivePhotoDialog(photo = photo, onClose = { model.closePhoto() })
            }

            // Model dialogs wait while the language or grid dialog is open. The copy diff comes
            // first, storage space only without a copy diff, and folder access only when neither
            // is pending.
            if (!showLanguageDialog && !showGridColumnsDialog) {
                PhoneCopyDiffDialog(model)
                if (model.copyDiffPrompt == null) {
                    PhoneStorageSpaceDialog(model)
                }
                if (model.storageSpacePrompt == null && model.copyDiffPrompt == null) {
                    PhoneFolderAccessDialog(model)
                    // isNullOrBlank is also true when there is no offer. For example, an offer
                    // with a blank folderId shows the offer dialog once no access prompt is
                    // pending, while one with a folderId waits.
                    if (model.phoneAccessPrompt == null && model.incomingPhoneOffer?.folderId.isNullOrBlank()) {
                        IncomingPhoneOfferDialog(model)
                    }
                    // Received files are offered for opening only when no incoming offer is
                    // pending.
                    if (model.incomingPhoneOffer == null) {
                        OpenReceivedFilesDialog(model)
                    }
                }
            }

            if (showGridColumnsDialog) {
                // Confirming also makes grid the default view and saves both values together.
                // Dismissing or cancelling drops the pending count.
                AlertDialog(
                    onDismissRequest = { showGridColumnsDialog = false },
                    confirmButton = {
                        TextButton(onClick = {
                            defaultGrid = true
                            defaultGridColumns = pendingGridColumns
                            FileViewPreferences.save(context, defaultGrid, pendingGridColumns)
                            showGridColumnsDialog = false
                        }) {
                            Text(appString(R.string.file_view_save))
                        }
                    },
                    dismissButton = {
                        TextButton(onClick = { showGridColumnsDialog = false }) {
                            Text(appText("Annulla", "Cancel"))
                        }
                    },
                    title = { Text(appString(R.string.file_view_columns_title)) },
                    text = {
                        Column {
                            // The column count is limited to 3, 4 or 5, as FileViewPreferences stores it.
                            for (columns in 3..5) {
                                RadioButtonRow(
                                    label = columns.toString(),
                                    selected = pendingGridColumns == columns,
                                    onClick = { pendingGridColumns = columns }
                                )
                            }
                        }
                    }
                )
            }

            // The destination setup dialog appears only on the home screen and only once the
            // language is chosen, with no access prompt, received files or incoming offer pending.
            if (screen == "home" && model.phoneAccessPrompt == null && model.receivedPhoneFiles.isEmpty() && model.incomingPhoneOffer == null && !showLanguageDialog) {
                PhoneDestinationSetupDialog(model)
            }

            // Shown on the receive or backup screen until acknowledged. The flag is saveable state
            // and is never written to storage, so a fresh launch shows the notice again.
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
                    title = { Text(appString(R.string.image_preview_info_title)) },
                    text = { Text(appString(R.string.image_preview_info_message)) }
                )
            }

            if (showLanguageDialog) {
                // The first language choice cannot be dismissed without confirming
                AlertDialog(
                    onDismissRequest = { },
                    confirmButton = {
                        TextButton(onClick = {
                            AppLanguageStore.save(context, language)
                            showLanguageDialog = false
                        }) {
                            Text(appString(R.string.language_continue))
                        }
                    },
                    title = { Text(appString(R.string.language_title)) },
                    text = {
                        Column {
                            Text(appString(R.string.language_message))
                            // Each choice is saved at once and updates LocalAppLanguage, so the
                            // dialog's own text switches language immediately.
                            RadioButtonRow(
                                label = appString(R.string.language_italian),
                                selected = language == "it",
                                onClick = {
                                    language = "it"
                                    AppLanguageStore.save(context, "it")
                                }
                            )
                            RadioButtonRow(
                                label = appString(R.string.language_english),
                                selected = language == "en",
                                onClick = {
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

/**
 * The whole row is one selectable target with the radio-button role and a 48 dp minimum height.
 * The RadioButton gets a null onClick, so each tap is handled once, by the row.
 */
@Composable
internal fun RadioButtonRow(
    label: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .selectable(selected = selected, role = Role.RadioButton, onClick = onClick),
        verticalAlignment = Alignment.CenterVertically
    ) {
        RadioButton(selected = selected, onClick = null, modifier = Modifier.size(32.dp))
        // Takes the width left after the radio button and stays on one unwrapped line.
        Text(label, modifier = Modifier.weight(1f), softWrap = false, maxLines = 1)
    }
}

/**
 * Scales each style's fontSize and lineHeight by 0.8; for example 16 sp / 24 sp becomes 12.8 sp /
 * 19.2 sp. labelLarge is instead fixed at 13 sp / 18 sp.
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
