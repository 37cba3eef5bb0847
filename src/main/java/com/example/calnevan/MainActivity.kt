package com.example.calnevan

import android.content.Intent
import android.graphics.Color as AndroidColor
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.toArgb
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.WindowCompat
import com.example.calnevan.ui.theme.CalneVanTheme

class MainActivity : ComponentActivity() {
    private val connection by viewModels<ConnectionViewModel>()
    private var monitorRequested by mutableStateOf(false)

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // This replaces getIntent(), so later reads see the newest intent. The state write below
        // updates the screen that is already shown.
        setIntent(intent)
        monitorRequested = intent.getBooleanExtra("monitor_backup", false)
    }

    override fun onStart() {
        super.onStart()
        connection.resumeBackupMonitoring()
    }

    override fun onResume() {
        super.onResume()
        applyStatusBarTheme(AppAppearanceStore.loadDarkTheme(this))
        // Any failure here is swallowed so resume goes on. If prepare throws, the refresh is
        // skipped.
        runCatching {
            PhoneReceiveDestination.prepare(this)
            connection.refreshPhoneDestination()
        }
    }

    private fun applyStatusBarTheme(darkTheme: Boolean) {
        window.statusBarColor = if (darkTheme) AndroidColor.BLACK else AndroidColor.rgb(248, 250, 252)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isStatusBarContrastEnforced = false
        }
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = !darkTheme
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        val initialDarkTheme = AppAppearanceStore.loadDarkTheme(this)
        // The splash screen is installed and the theme set before super.onCreate, so the window
        // starts with the stored light or dark theme.
        val splashScreen = installSplashScreen()
        setTheme(if (initialDarkTheme) R.style.Theme_CalneVan_App_Dark else R.style.Theme_CalneVan_App)
        // This reads the stored setting again at exit time rather than using initialDarkTheme, so
        // a change made meanwhile is applied.
        splashScreen.setOnExitAnimationListener { splash ->
            applyStatusBarTheme(AppAppearanceStore.loadDarkTheme(this))
            splash.view.animate()
                .alpha(0f)
                .setDuration(320L)
                .withEndAction {
                    // The status bar is applied again once the splash view is gone, so the stored
                    // theme holds after the splash is removed.
                    splash.remove()
                    applyStatusBarTheme(AppAppearanceStore.loadDarkTheme(this))
                }
                .start()
        }
        super.onCreate(savedInstanceState)
        // Same colours as applyStatusBarTheme, so the window has the theme colour before Compose
        // draws anything.
        val initialBackground = if (initialDarkTheme) AndroidColor.BLACK else AndroidColor.rgb(248, 250, 252)
        window.setBackgroundDrawable(ColorDrawable(initialBackground))
        WindowCompat.setDecorFitsSystemWindows(window, true)
        applyStatusBarTheme(initialDarkTheme)
        monitorRequested = intent.getBooleanExtra("monitor_backup", false)
        setContent {
            // The setting survives configuration changes. Each toggle is also written to the
            // store.
            var darkTheme by rememberSaveable { mutableStateOf(AppAppearanceStore.loadDarkTheme(this)) }
            CalneVanTheme(darkTheme = darkTheme) {
                val background = AppUiTokens.backgroundHomePage.toArgb()
                // Runs after every recomposition, keeping the window and system bar colours in
                // step with darkTheme.
                SideEffect {
                    window.setBackgroundDrawable(ColorDrawable(background))
                    applyStatusBarTheme(darkTheme)
                    window.navigationBarColor = background
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        window.isNavigationBarContrastEnforced = false
                    }
                    WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightNavigationBars = !darkTheme
                }
                ConnectionScreen(
                    viewModel = connection,
                    monitorRequested = monitorRequested,
                    darkTheme = darkTheme,
                    onDarkThemeChange = { enabled ->
                        darkTheme = enabled
                        AppAppearanceStore.saveDarkTheme(this@MainActivity, enabled)
                    },
                    onDismissMonitor = { monitorRequested = false },
                )
            }
        }
    }
}
