package com.example.calnevan

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import calnevan.pc.PcReplacement
import java.io.File
import java.io.RandomAccessFile
import java.util.zip.ZipFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** Starting a PC backup and following it (card, monitor screen, cancel, service and its notifications). */
@RunWith(RobolectricTestRunner::class)
class BackupTest {
    private val fixture = PcFixture()
    private val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(fixture).around(rule)
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** Runs BackupMonitorService as the system does once the app has asked to start it. */
    private fun runService(): ServiceController<BackupMonitorService> {
        fixture.waitFor { BackupMonitor.state.value.running }
        val intent = shadowOf(app).nextStartedService
        assertEquals(BackupMonitorService::class.java.name, intent.component!!.className)
        return Robolectric.buildService(BackupMonitorService::class.java, intent).create().startCommand(0, 1).also { services += it }
    }

    private val services = mutableListOf<ServiceController<BackupMonitorService>>()

    /** The system stops the service with the app's process; here the process outlives the test. */
    @After fun stopServices() = services.forEach { it.destroy() }

    private fun notification(text: String): Notification? =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .find { it.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString() == text }

    /** A large folder of zeros that takes no disk and some seconds to zip. */
    private fun bigFolder() = File(fixture.pc.root, "Big").also { it.mkdirs(); RandomAccessFile(File(it, "zeros.bin"), "rw").use { f -> f.setLength(1L shl 30) } }

    private fun zips() = File(fixture.pc.root, "Backups").listFiles { f -> f.name.endsWith(".zip") }!!.toList()

    @Test fun backupChosenOnThePhoneEndsWithTheZipOnThePc() {
        val sources = (1..3).map { fixture.pcFile("Docs/d$it/f$it.bin", "x".repeat(700_000 * it)) }
        fixture.pcFile("Backups/readme.txt", "zips go here")
        fixture.pair(rule)
        rule.onNodeWithText("Backup PC").performScrollTo().performClick()
        fixture.waitFor { shown("Anteprime delle immagini") }
        rule.onNodeWithText("OK").performClick()
        fixture.waitFor { shown("Docs") }
        rule.onNodeWithText("Seleziona").performClick()
        rule.onNodeWithText("Docs").performClick()
        rule.onNodeWithText("Scegli la cartella sul PC (1)").performClick()
        rule.onNodeWithText("Ho capito").performClick()
        rule.onNodeWithText("ZIP sul PC · originali conservati", substring = true).assertExists()
        fixture.waitFor { shown("Backups") }
        rule.onNodeWithText("Backups").performClick()
        fixture.waitFor { shown("Nessun elemento nella cartella.") }
        rule.onNodeWithText("Crea ZIP qui").performClick()
        rule.onNodeWithText("Creare il backup sul PC?").assertExists()
        rule.onNodeWithText("Sì, continua").performClick()
        fixture.pc.await(Regex("backup .* started: Docs -> Backups"))
        fixture.waitFor { shown("Backup avviato sul PC. Puoi chiudere questa schermata e ritrovarlo nella Home.") }
        rule.onNodeWithText("Backup PC in corso").assertExists()
        rule.onNodeWithContentDescription("Home").performClick()
        fixture.waitFor { shown("Monitora backup") }
        runService()
        fixture.waitFor { shown("Backup verificato") }
        fixture.pc.await(Regex("backup .* complete"))
        ZipFile(zips().single()).use { zip ->
            sources.forEach { assertEquals(it.length(), zip.getEntry("Docs/${it.parentFile!!.name}/${it.name}").size) }
        }
        assertTrue(sources.all(File::exists))
    }

    @Test fun cancelFromTheMonitorScreenStopsTheBackupOnThePcAndItsNotificationOpensTheMonitor() {
        bigFolder()
        fixture.pcFile("Backups/readme.txt", "zips go here")
        val model = fixture.pair(rule)
        rule.runOnUiThread { model.backupPc(listOf("Big"), "Backups") }
        fixture.pc.await(Regex("backup .* started: Big -> Backups"))
        runService()
        rule.onNodeWithText("Monitora backup").performScrollTo().performClick()
        fixture.waitFor { shown("Monitora backup PC") }
        rule.onNodeWithText("Annulla backup sul PC").performClick()
        fixture.pc.await(Regex("backup .* cancelled"))
        fixture.waitFor { shown("Backup non completato") && shown("Backup annullato") }
        assertTrue(zips().isEmpty())
        fixture.waitFor { notification("Backup sul PC non completato") != null }
        // The app is closed; a tap on the notification starts it on the monitor screen.
        rule.onNodeWithText("Torna alla Home").performClick()
        rule.activityRule.scenario.close()
        val open = shadowOf(notification("Backup sul PC non completato")!!.contentIntent).savedIntent
        ActivityScenario.launch<MainActivity>(open).use { fixture.waitFor { shown("Monitora backup PC") } }
    }

    @Test fun aBackupRunningWhenTheAppStartsAgainIsFollowedToItsEnd() {
        fixture.pcFile("Docs/a.txt", "hello")
        fixture.pcFile("Backups/readme.txt", "zips go here")
        val model = fixture.pair(rule)
        rule.runOnUiThread { model.backupPc(listOf("Docs"), "Backups") }
        fixture.pc.await(Regex("backup .* complete"))
        // The app is closed before its monitor ever ran, and started again.
        shadowOf(app).clearStartedServices()
        rule.activityRule.scenario.close()
        ActivityScenario.launch(MainActivity::class.java).use {
            fixture.waitFor { shown("Backup PC in corso") }
            runService()
            fixture.waitFor { shown("Backup verificato") }
            fixture.waitFor { notification("Backup sul PC completato e verificato") != null }
        }
    }

    @Test fun aBackupStillRunningOnThePcIsPickedUpWhenThePhonePairsAgain() {
        bigFolder()
        fixture.pcFile("Backups/readme.txt", "zips go here")
        val model = fixture.pair(rule)
        rule.runOnUiThread { model.backupPc(listOf("Big"), "Backups") }
        val id = fixture.pc.await(Regex("backup (\\S+) started")).groupValues[1]
        fixture.waitFor { model.backup.running }
        // The phone forgets the PC, and its backup monitor with it, while the PC goes on.
        rule.runOnUiThread { model.changeRememberDevice(false) }
        fixture.waitFor { !model.connected && !model.backup.running }
        shadowOf(app).clearStartedServices()
        val from = fixture.pc.lines().size
        fixture.pc.command("invite")
        rule.runOnUiThread { model.connect(fixture.pc.invite) }
        fixture.pc.await(Regex("pairing request from"), from)
        fixture.pc.command("approve")
        fixture.waitFor { shown("Backup PC in corso") }
        assertEquals(id, model.backup.id)
        assertEquals(BackupMonitorService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test fun aStartThePcRefusesLeavesNothingToFollow() {
        fixture.pcFile("Docs/Inner/a.txt", "hello")
        val model = fixture.pair(rule)
        // The destination lies inside the source, which the PC refuses; nothing runs there either.
        rule.runOnUiThread { model.backupPc(listOf("Docs"), "Docs/Inner") }
        fixture.waitFor { shown("Avvio o monitoraggio non confermato. Riconnetti al PC per verificare lo stato.") }
        assertFalse(model.backup.running || model.backupStarting)
        assertNull(shadowOf(app).nextStartedService)
        rule.onNodeWithText("Backup PC").performScrollTo().assertIsEnabled()
    }

    @Test fun aPcThatGoesAwayIsRetriedAndOneThatNoLongerKnowsTheSessionStopsTheMonitor() {
        bigFolder()
        fixture.pcFile("Backups/readme.txt", "zips go here")
        val model = fixture.pair(rule)
        rule.runOnUiThread { model.backupPc(listOf("Big"), "Backups") }
        fixture.pc.await(Regex("backup .* started"))
        val port = fixture.pc.port
        fixture.pc.stop()
        runService()
        fixture.waitFor { shown("PC non raggiungibile. Riprovo automaticamente…") && notification("PC non raggiungibile · riconnessione al backup in corso…") != null }
        fixture.pc = PcReplacement("10.77.0.1", port, fixture.dir).start()
        fixture.waitFor(30_000) { shown("Monitoraggio sospeso. Riconnetti il PC per verificare il backup.") }
        assertTrue(model.backup.running)
        assertFalse(BackupMonitor.read(app).has("monitorProcess"))
    }
}
