/*
 * Checks start-up and the home screen's settings with a PcFixture PC and the Italian language
 * stored in advance. It covers what a launch restores or cleans, settings that apply at once and
 * survive a fresh start, the one-time notification permission, the image preview notice, the
 * intents that open the app or the backup monitor, and how long status lines stay. restart
 * destroys whichever activity is current and launches a new ActivityScenario, which close then
 * disposes. back and later restarts act on that newest scenario.
 */
package com.example.calnevan

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Looper
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.core.view.WindowCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The start, the settings on the home screen, the intents and the status line. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    val fixture = PcFixture()
    val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(fixture).around(rule)
    /**
     * The application context, so values written here through the stores are what a restarted
     * activity reads.
     */
    private val app: Context = ApplicationProvider.getApplicationContext()
    /**
     * The light theme's system bar colour, compared with the window's status and navigation bar
     * colours.
     */
    private val light = Color.rgb(248, 250, 252)
    /**
     * Set by restart. Once set, restart and back act on it instead of the compose rule's activity.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    /**
     * Closes only the scenario launched by restart. The compose rule ends its own.
     */
    @After fun close() { scenario?.close() }

    /** Ends the running activity and starts the app again, with no saved state, from [intent]. */
    private fun restart(intent: Intent = Intent(app, MainActivity::class.java)): MainActivity {
        (scenario ?: rule.activityRule.scenario).moveToState(Lifecycle.State.DESTROYED)
        scenario = ActivityScenario.launch(intent)
        rule.waitForIdle()
        var activity: MainActivity? = null
        // onActivity hands out the live instance, so tests can inspect its window.
        scenario!!.onActivity { activity = it }
        return activity!!
    }

    private fun back() {
        (scenario ?: rule.activityRule.scenario).onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
    }

    @Test fun startAppliesStoredThemeCleansCachesAndRestoresBackup() {
        AppAppearanceStore.saveDarkTheme(app, false)
        val session = File(app.cacheDir, "photo-session-1/a.jpg").apply { parentFile!!.mkdirs(); writeText("x") }
        // Dating the session folder at time zero makes it as old as an entry can be when the start
        // cleans caches.
        session.parentFile!!.setLastModified(0)
        val thumbnail = File(app.filesDir, "remote-thumbnails/a.png").apply { parentFile!!.mkdirs(); writeText("x") }
        val photo = File(app.cacheDir, "remote-media/h/p.jpg").apply { parentFile!!.mkdirs(); writeText("x") }
        val video = File(app.cacheDir, "remote-media/h/v.mp4").apply { writeText("x") }
        // A completed backup record in the backup monitor's secure store, which the restarted app
        // must show as verified.
        SecureDeviceStore(app, "pc_backup_monitor")
            .write(JSONObject().put("id", "b1").put("status", "complete").put("message", "ZIP pronto sul PC"))
        val activity = restart()
        assertEquals(light, activity.window.statusBarColor)
        assertEquals(light, activity.window.navigationBarColor)
        assertTrue(WindowCompat.getInsetsController(activity.window, activity.window.decorView).isAppearanceLightStatusBars)
        // Polled, since cleanup may finish after the activity is up: the photo session, the
        // thumbnail and the cached photo go, but the cached video stays.
        fixture.waitFor { !session.exists() && !thumbnail.exists() && !photo.exists() }
        assertTrue(video.exists())
        rule.onNodeWithText("Backup verificato").performScrollTo().assertIsDisplayed()
        rule.onNodeWithText("ZIP pronto sul PC").performScrollTo().assertIsDisplayed()
    }

    @Test fun languageMenuRelabelsEveryTextAtOnceAndHolds() {
        fixture.pair(rule)
        rule.onNodeWithText("Lingua · IT").performClick()
        rule.onNodeWithText("English").performClick()
        rule.onNodeWithText("Language · EN").assertIsDisplayed()
        rule.onNodeWithText("PC connected. HTTPS channel verified.").performScrollTo().assertIsDisplayed()
        rule.onNodeWithText("Browse PC files").performScrollTo().assertIsDisplayed()
        // The dialogs follow too.
        rule.onNodeWithText("Grid").performScrollTo().performClick()
        rule.onNodeWithText("Grid columns").assertIsDisplayed()
        // Cancelling the grid dialog leaves the grid setting off.
        rule.onNodeWithText("Cancel").performClick()
        assertFalse(FileViewPreferences.loadGrid(app))
        // And so do notifications.
        TransferNotifications.completed(app, false, "a.txt")
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.last()
        assertEquals("Download complete", shadowOf(posted).contentTitle)
        assertEquals("en", AppLanguageStore.load(app))
        // After a fresh start the choice still holds, and the disconnected home text is in
        // English.
        restart()
        rule.onNodeWithText("Language · EN").assertIsDisplayed()
        rule.onNodeWithText("Connect to your PC").performScrollTo().assertIsDisplayed()
    }

    @Test fun themeCardSwitchesAtOnceAndHolds() {
        // Choosing Chiaro recolours the system bars without a restart and stores the theme as not
        // dark.
        rule.onNodeWithText("Chiaro").performScrollTo().performClick()
        rule.waitForIdle()
        assertEquals(light, rule.activity.window.statusBarColor)
        assertEquals(light, rule.activity.window.navigationBarColor)
        assertFalse(AppAppearanceStore.loadDarkTheme(app))
        val activity = restart()
        rule.onNodeWithText("Chiaro").performScrollTo().assertIsSelected()
        assertEquals(light, activity.window.statusBarColor)
    }

    @Test fun gridDefaultIsStoredAndReachesTheFilesScreen() {
        listOf("A", "B", "C", "D", "E").forEach { fixture.pcFile("$it/x.txt", "x") }
        val model = fixture.pair(rule)
        rule.onNodeWithText("Griglia").performScrollTo().performClick()
        rule.onNodeWithText("Colonne della griglia").assertIsDisplayed()
        rule.onNodeWithText("5").performClick()
        // Saving the dialog stores both the grid flag and the count of 5 columns.
        rule.onNodeWithText("Salva").performClick()
        rule.onNodeWithText("Griglia · 5 colonne").performScrollTo().assertIsDisplayed()
        assertTrue(FileViewPreferences.loadGrid(app))
        assertEquals(5, FileViewPreferences.loadColumns(app))
        rule.onNodeWithText("Sfoglia file del PC").performScrollTo().performClick()
        // Acknowledges the image preview notice that the first PC screen shows, as the preview
        // notice test checks.
        rule.onNodeWithText("OK").performClick()
        fixture.waitFor { model.entries.size == 5 }
        rule.waitForIdle()
        // Five columns: the fifth folder sits on the first row.
        val top = { name: String -> rule.onNodeWithContentDescription(name).getUnclippedBoundsInRoot().top }
        assertEquals(top("A"), top("E"))
        restart()
        rule.onNodeWithText("Griglia").performScrollTo().assertIsSelected()
        rule.onNodeWithText("Griglia · 5 colonne").assertIsDisplayed()
    }

    @Test fun notificationPermissionIsAskedOnceAfterConnecting() {
        val activity = rule.activity
        assertNull(shadowOf(activity).lastRequestedPermission)
        val model = fixture.pair(rule)
        rule.waitForIdle()
        val asked = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions)
        // Connecting again, from a fresh invite, asks nothing more.
        model.disconnect()
        rule.waitForIdle()
        val from = fixture.pc.lines().size
        fixture.pc.command("invite")
        model.connect(fixture.pc.invite)
        fixture.pc.await(Regex("pairing request from"), from)
        fixture.pc.command("approve")
        fixture.waitFor { model.connected }
        rule.waitForIdle()
        // The recorded request is the same object, so reconnecting made no new permission request.
        assertSame(asked, shadowOf(activity).lastRequestedPermission)
    }

    @Test fun imagePreviewNoticeShowsOnPcScreensUntilAcknowledged() {
        fixture.pair(rule)
        rule.onNodeWithText("Invia file dal telefono al PC").performScrollTo().performClick()
        // The phone-to-PC screen shows no notice. Backup PC shows it until OK is pressed, and
        // after that no screen shows it again.
        rule.onNodeWithText("Anteprime delle immagini").assertDoesNotExist()
        back()
        rule.onNodeWithText("Backup PC").performScrollTo().performClick()
        rule.onNodeWithText("Le anteprime vengono caricate dal dispositivo collegato.").assertIsDisplayed()
        rule.onNodeWithText("OK").performClick()
        rule.onNodeWithText("Anteprime delle immagini").assertDoesNotExist()
        back()
        rule.onNodeWithText("Sfoglia file del PC").performScrollTo().performClick()
        rule.onNodeWithText("Anteprime delle immagini").assertDoesNotExist()
    }

    @Test fun intentsOpenTheAppAndTheBackupMonitor() {
        assertEquals(MainActivity::class.java.name, app.packageManager.getLaunchIntentForPackage(app.packageName)!!.component!!.className)
        // The monitor_backup extra with SINGLE_TOP opens the backup monitor screen at launch.
        val monitor = Intent(app, MainActivity::class.java).putExtra("monitor_backup", true).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        restart(monitor)
        rule.onNodeWithText("Monitora backup PC").assertIsDisplayed()
        rule.onNodeWithText("Torna alla Home").performClick()
        // The request was consumed: a recreated activity stays home.
        scenario!!.recreate()
        rule.onNodeWithText("Collega il PC").performScrollTo().assertIsDisplayed()
        // A tap on a transfer notification brings back the running activity as it was.
        TransferNotifications.completed(app, false, "a.txt")
        // The notification's PendingIntent is unwrapped to the Intent it would send, then
        // delivered as a new intent to the running activity.
        val tap = shadowOf(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.last().contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        scenario!!.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, tap) }
        rule.onNodeWithText("Collega il PC").performScrollTo().assertIsDisplayed()
        // While running, the backup notification's intent opens the monitor.
        scenario!!.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, monitor) }
        rule.onNodeWithText("Monitora backup PC").assertIsDisplayed()
        back()
        rule.onNodeWithText("Collega il PC").performScrollTo().assertIsDisplayed()
    }

    @Test fun verifiedCopyStatusFadesWhileOtherStatusStays() {
        val model = ViewModelProvider(rule.activity)[ConnectionViewModel::class.java]
        // Advances the main looper's clock by whole seconds, then lets Compose settle.
        val idle = { seconds: Long -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds)); rule.waitForIdle() }
        // A plain status is still shown after 11 seconds. A verified-copy status is still shown
        // after 9 seconds but gone 2 seconds later.
        model.fileMessage = "Ricevuti 2 file · 1 già presenti"
        idle(11)
        rule.onNodeWithText("Ricevuti 2 file · 1 già presenti").performScrollTo().assertIsDisplayed()
        model.fileMessage = "Salvato sul dispositivo: a.txt • copia verificata"
        idle(9)
        rule.onNodeWithText("Salvato sul dispositivo: a.txt • copia verificata").performScrollTo().assertIsDisplayed()
        idle(2)
        rule.onNodeWithText("Salvato sul dispositivo: a.txt • copia verificata").assertDoesNotExist()
    }
}
