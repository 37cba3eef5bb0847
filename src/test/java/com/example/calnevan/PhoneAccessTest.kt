/*
 * Covers what the PC may ask of the phone once paired. The PC replacement's console issues access,
 * list, pull, offer and remove commands, and the app answers through its dialogs or on its own.
 * Each outcome is checked through console lines and through files on the phone and on the PC.
 * command returns the console length before it sends, so pcLine with that index matches only lines
 * printed afterwards. grant wraps the common "Consenti sempre" approval and returns the folder id
 * that later commands address. Received files land in Download/CalneVan unless a grant or picked
 * folder says otherwise.
 */
package com.example.calnevan

import android.app.Activity
import android.app.AppOpsManager
import android.content.Intent
import android.os.Environment
import android.provider.DocumentsContract
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import calnevan.host.ExternalStorageDocuments
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** What the PC asks of the phone, driven from the PC console. */
@RunWith(RobolectricTestRunner::class)
class PhoneAccessTest {
    val fixture = PcFixture()
    val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(fixture).around(rule)

    private val phone get() = Environment.getExternalStorageDirectory()
    private val download get() = File(phone, "Download")
    /**
     * The default folder for received files, which j36 and j39 check.
     */
    private val inbox get() = File(download, "CalneVan")

    private fun phoneFile(path: String, text: String) = File(phone, path).apply { parentFile!!.mkdirs(); writeText(text) }

    /** Waits for a PC console line from index [from] on matching [pattern], while the phone runs. */
    private fun pcLine(pattern: String, from: Int = 0): MatchResult {
        var match: MatchResult? = null
        // The match is captured inside the polled closure so it survives the loop. Lines before
        // the from index are skipped each time.
        fixture.waitFor { match = fixture.pc.lines().drop(from).firstNotNullOfOrNull { Regex(pattern).find(it) }; match != null }
        return match!!
    }

    /**
     * Taking the size before sending means output from earlier commands cannot satisfy a later
     * pcLine.
     */
    private fun command(line: String): Int = fixture.pc.lines().size.also { fixture.pc.command(line) }

    /**
     * Waits, up to waitFor's timeout, until some node shows the text, and fails the test if none
     * does.
     */
    private fun shown(text: String) = fixture.waitFor { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** The PC asks for a folder (or read-only [scope]) and the phone allows it: the grant id the PC sees. */
    private fun grant(scope: String = ""): String {
        // An empty scope sends a bare access request. A scope such as "Download" yields a
        // read-only grant, as readOnlyGrantRefusesWrites shows.
        val from = command("access $scope")
        shown("Consenti sempre")
        rule.onNodeWithText("Consenti sempre").performClick()
        return pcLine("access \\S+ granted: folder (\\S+)", from).groupValues[1]
    }

    @Test fun j31SyncPublishesGrantsAndAppliesThePcsChanges() {
        // A grant saved before pairing and refreshed into the model must be published to the PC on
        // connecting. The PC echoes back its enabled state and write folder.
        PhoneFolderGrantStore(rule.activity).save(listOf(PhoneFolderGrant("g1", fixture.pc.fingerprint, "PC (000)", download.path, "Download")))
        rule.runOnUiThread { ViewModelProvider(rule.activity)[ConnectionViewModel::class.java].refreshPhoneDestination() }
        val model = fixture.pair(rule)
        pcLine("folder g1 \"Download\" enabled=true readOnly=false write=\"Download/CalneVan\"")
        // After the sync, the grant's pc field holds the PC's server name instead of the label
        // stored above.
        fixture.waitFor { model.phoneFolderGrants.single().pc == fixture.pc.serverName }
        // Removal from the PC empties both the model's list and the persistent store.
        val from = command("remove g1")
        pcLine("folders of .*: 0", from)
        assertTrue(model.phoneFolderGrants.isEmpty() && PhoneFolderGrantStore(rule.activity).load().isEmpty())
    }

    @Test fun j32AccessDialogChoosesAFolderAllowsOrCloses() {
        phoneFile("Pictures/Trip/a.jpg", "jpg")
        fixture.pair(rule)
        var from = command("access")
        shown("Accesso a una cartella del telefono")
        rule.onNodeWithText("Cambia cartella").performClick()
        // Uses the in-app browser instead of the system picker. Pictures is opened, and once its
        // Trip subfolder is listed, Pictures itself is used.
        rule.onNodeWithText("All'interno dell'app").performClick()
        shown("Pictures")
        rule.onNodeWithText("Pictures").performClick()
        shown("Trip")
        rule.onNodeWithText("Usa questa").performClick()
        rule.onNodeWithText("Lettura: Pictures").assertExists()
        rule.onNodeWithText("Consenti sempre").performClick()
        pcLine("access \\S+ granted: folder \\S+ \"Pictures\"", from)
        // Even a grant on Pictures reports Download/CalneVan as its write folder.
        pcLine("readOnly=false write=\"Download/CalneVan\"", from)
        from = command("access")
        // Closing the second request's dialog is reported to the PC as declined.
        shown("Chiudi")
        rule.onNodeWithText("Chiudi").performClick()
        pcLine("access \\S+ declined", from)
    }

    @Test fun j33PcListsAGrantedFolder() {
        phoneFile("Download/Docs/a.txt", "hello")
        fixture.pair(rule)
        val id = grant()
        val from = command("list $id Docs")
        pcLine("listing \\S+ of $id \"Docs\": 1 entries, more=false", from)
        // Listing lines give the path relative to the grant and the size in bytes: "hello" is 5.
        pcLine("  file Docs/a.txt 5", from)
    }

    @Test fun j34PcPullsFilesFromAGrantedFolderWholeThenSkipsThem() {
        phoneFile("Download/Docs/a.txt", "hello")
        phoneFile("Download/Docs/Sub/b.txt", "world")
        fixture.pcFile("Inbox/.keep", "")
        val model = fixture.pair(rule)
        val id = grant()
        var from = command("pull $id Inbox Docs")
        // The first pull copies both files and keeps the Docs/Sub layout under the PC's Inbox.
        pcLine("receive \\S+ complete", from)
        assertEquals("hello", File(fixture.pc.root, "Inbox/Docs/a.txt").readText())
        assertEquals("world", File(fixture.pc.root, "Inbox/Docs/Sub/b.txt").readText())
        // The first transfer must end before the second pull, which finds both files present,
        // sends none and shows the notice.
        fixture.waitFor { !model.transferring }
        from = command("pull $id Inbox Docs")
        pcLine("0 to upload, 2 already present", from)
        shown("I file sono già presenti nella cartella")
    }

    @Test fun j35PcPushesFilesIntoAGrantedFolder() {
        fixture.pcFile("Docs/Album/a.txt", "hello")
        File(inbox, "Trip").mkdirs()
        fixture.pair(rule)
        val id = grant()
        val from = command("offer $id Trip Docs/Album")
        // The offer lands under Download/CalneVan in the named Trip folder, with the Album folder
        // kept.
        pcLine("offer \\S+ finished: complete", from)
        assertEquals("hello", File(inbox, "Trip/Album/a.txt").readText())
        shown("Salvato in: Download/CalneVan/Trip/Album")
    }

    // Without all-files access the system picker chooses the folder: the PC lists it and its offers
    // land in the app folder made inside it.
    @Test fun pickedFolderWithoutAllFilesAccessIsListedAndReceivesOffers() {
        val app = rule.activity.application
        // Ignoring MANAGE_EXTERNAL_STORAGE removes all-files access, so "Cambia cartella" starts
        // the system tree picker. Its result is returned as a primary-volume tree URI.
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_IGNORED)
        ExternalStorageDocuments.install()
        phoneFile("Scambio è SAF/a.txt", "hello")
        File(phone, "Scambio è SAF/Sub").mkdirs()
        fixture.pcFile("Docs/b.txt", "new")
        fixture.pair(rule)
        var from = command("access")
        shown("Cambia cartella")
        rule.onNodeWithText("Cambia cartella").performClick()
        val activity = shadowOf(rule.activity)
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().setData(DocumentsContract.buildTreeDocumentUri(ExternalStorageDocuments.AUTHORITY, "primary:Scambio è SAF")))
        shown("Lettura: Scambio è SAF")
        rule.onNodeWithText("Consenti sempre").performClick()
        val id = pcLine("access \\S+ granted: folder (\\S+)", from).groupValues[1]
        from = command("list $id")
        pcLine("listing \\S+ of $id \"\": 3 entries", from)
        pcLine("  file a.txt 5", from)
        // An empty folder argument offers into the grant's root, and the file lands in the
        // CalneVan folder made there.
        from = command("offer $id \"\" Docs/b.txt")
        pcLine("offer \\S+ finished: complete", from)
        assertEquals("new", File(phone, "Scambio è SAF/CalneVan/b.txt").readText())
    }

    @Test fun j36OfferNamingNoFolderAsksFirst() {
        fixture.pcFile("Docs/a.txt", "hello")
        fixture.pcFile("Docs/b.txt", "other")
        fixture.pair(rule)
        // With no grant and no folder named, the app asks first and proposes Download/CalneVan.
        var from = command("offer \"\" \"\" Docs/a.txt")
        shown("File in arrivo dal PC")
        rule.onNodeWithText("Destinazione: Download/CalneVan").assertExists()
        rule.onNodeWithText("Ricevi").performClick()
        pcLine("offer \\S+ finished: complete", from)
        assertEquals("hello", File(inbox, "a.txt").readText())
        // Closes the dialog that follows the completed offer, so the next offer's dialog can be
        // found.
        rule.onNodeWithText("Più tardi").performClick()
        from = command("offer \"\" \"\" Docs/b.txt")
        shown("File in arrivo dal PC")
        rule.onNodeWithText("Rifiuta").performClick()
        pcLine("offer \\S+ declined", from)
        assertFalse(File(inbox, "b.txt").exists())
    }

    @Test fun j37OpenReceivedFilesDialogOpensTheFileOrWaits() {
        fixture.pcFile("Docs/a.txt", "hello")
        val model = fixture.pair(rule)
        val id = grant()
        command("offer $id \"\" Docs/a.txt")
        shown("Apri file")
        rule.onNodeWithText("Apri file").performClick()
        // The tap starts ACTION_VIEW on a URI that the app's content resolver must open to the
        // received bytes.
        val opened = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("hello", rule.activity.contentResolver.openInputStream(opened.data!!)!!.reader().readText())
        // Opening the file removes it from the model's list of received files.
        fixture.waitFor { model.receivedPhoneFiles.isEmpty() }
    }

    @Test fun j38GrantsCardRemovesAGrantAndThePcLosesAccess() {
        phoneFile("Download/a.txt", "hello")
        fixture.pair(rule)
        val id = grant()
        rule.onNodeWithText("${fixture.pc.serverName} ha accesso a:").assertExists()
        rule.onNodeWithText("Invii: Download/CalneVan").assertExists()
        // onNode requires a single match, so the grant's toggle is the only one switched on.
        // Turning it off offers Rimuovi.
        rule.onNode(isToggleable() and isOn()).performScrollTo().performClick()
        rule.onNodeWithText("Rimuovi").performClick()
        var from = fixture.pc.lines().size
        pcLine("folders of .*: 0", from)
        from = command("list $id")
        // A removed grant can no longer be listed.
        pcLine("listing \\S+ of $id \"\": error", from)
    }

    @Test fun j39ReceiveDestinationIsSetUpOnFirstStart() {
        // Without any setup, the first start has already made Download/CalneVan and stored its
        // path as the destination.
        assertTrue(inbox.isDirectory)
        assertEquals(inbox.absolutePath, PhoneReceiveDestination.load(rule.activity))
        // Where Download/CalneVan can't be made, a first start asks for a folder and makes it there.
        ExternalStorageDocuments.install()
        inbox.delete()
        // A plain file in place of the folder blocks creating it. Clearing the stored destination
        // and recreating the activity makes the start ask for a folder.
        inbox.writeText("not a folder")
        File(phone, "Documents").mkdirs()
        rule.activity.getSharedPreferences("phone_receive_destination", 0).edit().clear().commit()
        rule.activityRule.scenario.recreate()
        val documents = DocumentsContract.buildTreeDocumentUri(ExternalStorageDocuments.AUTHORITY, "primary:Documents")
        shown("Cartella per i file ricevuti")
        rule.onNodeWithText("Scegli cartella").performClick()
        val activity = shadowOf(rule.activity)
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(documents))
        // Once the picked tree is accepted, the prompt closes and the destination is stored as the
        // tree URI, not a file path.
        fixture.waitFor { rule.onAllNodesWithText("Cartella per i file ricevuti").fetchSemanticsNodes().isEmpty() }
        assertTrue(File(phone, "Documents/CalneVan").isDirectory)
        assertEquals(documents.toString(), PhoneReceiveDestination.load(rule.activity))
    }

    @Test fun readOnlyGrantRefusesWrites() {
        fixture.pcFile("Docs/b.txt", "new")
        fixture.pair(rule)
        val id = grant("Download")
        // A grant with a scope appears on the PC as read-only.
        pcLine("folder $id \"Android · .*/Download\" enabled=true readOnly=true")
        // A listing that asks for write access and an offer into the grant are both refused, and
        // neither folder receives the file.
        var from = command("list $id \"\" 0 write")
        pcLine("listing \\S+ of $id \"\": error", from)
        from = command("offer $id \"\" Docs/b.txt")
        pcLine("offer \\S+ declined", from)
        assertFalse(File(download, "b.txt").exists() || File(inbox, "b.txt").exists())
    }

    @Test fun pathsEscapingAGrantAreRefused() {
        phoneFile("Secret/s.txt", "secret")
        // A symbolic link inside the grant points outside it. Listing a path with .., listing
        // through the link, pulling through it and offering to .. must all fail.
        Files.createSymbolicLink(File(download.apply { mkdirs() }, "link").toPath(), File(phone, "Secret").toPath())
        fixture.pcFile("Inbox/.keep", "")
        fixture.pcFile("Docs/b.txt", "b")
        fixture.pair(rule)
        val id = grant()
        var from = command("list $id ../Secret")
        pcLine("listing \\S+ of $id \"../Secret\": error", from)
        from = command("list $id link")
        pcLine("listing \\S+ of $id \"link\": error", from)
        from = command("pull $id Inbox link/s.txt")
        pcLine("receive \\S+ ended: failed", from)
        from = command("offer $id .. Docs/b.txt")
        pcLine("offer \\S+ declined", from)
        // Inbox still holds only the .keep file written above.
        assertEquals(listOf(".keep"), File(fixture.pc.root, "Inbox").list()!!.toList())
        assertFalse(File(phone, "b.txt").exists())
    }
}

