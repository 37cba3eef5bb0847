/*
 * Drives the app's transfer flows end to end under Robolectric: Compose clicks, or direct
 * ConnectionViewModel calls, make the phone receive from or send to the PC side held by PcFixture,
 * and each test then checks the files on both sides, the texts on screen and the posted
 * notifications. The fixture sits outside the Compose rule in the chain, so the PC side is ready
 * before MainActivity starts and is still there after it ends. click() waits until its text is on
 * screen or a scrollable node can reach it, and start() waits until the model is neither listing
 * nor transferring. Tests therefore chain several receives or sends on one model without racing
 * the previous one.
 */
package com.example.calnevan

import android.app.Activity
import android.app.AppOpsManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.Settings
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import calnevan.host.ExternalStorageDocuments
import java.io.File
import java.io.RandomAccessFile
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs

@RunWith(RobolectricTestRunner::class)
class TransferTest {
    /**
     * Not annotated as a rule itself, so it takes effect only through the chain below.
     */
    val fixture = PcFixture()
    val rule = createAndroidComposeRule<MainActivity>()
    /**
     * RuleChain runs the outer rule's setup first and its teardown last, so the fixture wraps the
     * whole life of the activity.
     */
    @get:Rule val chain: RuleChain = RuleChain.outerRule(fixture).around(rule)

    /**
     * Read through the activity on every use, so it is only valid once the Compose rule has
     * launched MainActivity.
     */
    private val app get() = rule.activity.application

    /**
     * Substring match over every node. It gives false for no match and true for one or several,
     * where onNodeWithText would throw on either.
     */
    private fun shown(text: String) = rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    private fun click(text: String, substring: Boolean = true) {
        // Retries until the text is already in the tree or the single scrollable container can
        // scroll to it. runCatching turns a missing match, or zero or several scrollable nodes,
        // into another try instead of a failure.
        fixture.waitFor { shown(text) || runCatching { rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text, substring)) }.isSuccess }
        // Needs exactly one matching node, so a text that appears in two places fails here even
        // though the wait above passed.
        val node = rule.onNodeWithText(text, substring)
        // performScrollTo throws when the node has no scrollable ancestor, which is normal for
        // short screens, so that failure is ignored.
        runCatching { node.performScrollTo() }
        node.performClick()
    }
    private fun dismissNotices() {
        // Lets pending recomposition finish, so a dialog that opened from the last click is in the
        // tree before it is looked for.
        rule.waitForIdle()
        // Does nothing when neither button is shown, so it can be called after any step that may
        // or may not raise a notice.
        for (text in listOf("OK", "Ho capito")) if (shown(text)) rule.onNodeWithText(text).performClick()
    }
    /**
     * Returns the folder under phoneRoot() after creating it and any missing parents. A folder
     * that already exists is reused.
     */
    private fun phoneDir(path: String) = File(phoneRoot(), path).apply { mkdirs() }
    /**
     * Size and date are read from disk when this runs. A file that does not exist gives length 0
     * and date 0, by java.io.File's rules.
     */
    private fun pcEntry(path: String) = File(fixture.pc.root, path).let { PcFile(it.name, path, false, it.length(), it.lastModified()) }
    /** Starts a model call once the listing and the last transfer are over, as the screen allows. */
    private fun start(model: ConnectionViewModel, call: ConnectionViewModel.() -> Unit) {
        // Same gate the screen applies, so a call never starts while a listing or an earlier
        // transfer is still under way.
        fixture.waitFor { !model.listing && !model.transferring }
        // Runs on the main thread, as a tap on the screen would.
        rule.runOnUiThread { model.call() }
    }
    /**
     * Each PC path becomes a PcFile through pcEntry, so the request carries the file's current
     * size and date.
     */
    private fun receive(model: ConnectionViewModel, dir: File, vararg paths: String) =
        start(model) { receiveIntoFolder(rule.activity, dir.path, paths.map(::pcEntry)) }
    /**
     * Flattens each posted notification to "title: text", for example "Download completato:
     * a.txt", so tests can compare plain strings.
     */
    private fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .map { "${it.extras.getString(Notification.EXTRA_TITLE)}: ${it.extras.getString(Notification.EXTRA_TEXT)}" }

    /** Browses the PC's Docs, selects [names] and chooses the phone folder [folder] for them. */
    private fun receiveFromUi(folder: String, vararg names: String) {
        click("Sfoglia file del PC")
        dismissNotices()
        click("Docs")
        click("Seleziona")
        names.forEach(::click)
        // The button label carries the count of selected entries, so it must match names.size
        // exactly.
        click("Salva sul telefono (${names.size})")
        dismissNotices()
        // The phone folder is clicked by substring, like every other label here.
        click(folder)
        click("Salva qui")
    }

    // The PC selection (a file and a nested folder) arrives in the chosen phone folder.
    @Test fun receivesPcFilesAndANestedFolderIntoAPhoneFolder() {
        fixture.pcFile("Docs/a.txt", "alpha")
        fixture.pcFile("Docs/sub/deep/b.txt", "beta")
        // Present in the folder but never selected, so the final listing shows that only the
        // chosen entries were copied.
        fixture.pcFile("Docs/c.txt", "not chosen")
        val phone = phoneDir("Inbox")
        fixture.pair(rule)
        // "sub" is selected as a folder, and its nested deep/b.txt must come along with it.
        receiveFromUi("Inbox", "a.txt", "sub")
        // The prompt counts selected entries (a.txt and sub), not the files inside them.
        fixture.waitFor { shown("2 elementi verranno copiati dal PC in Inbox.") }
        click("Sì, continua")
        fixture.waitFor { shown("Ricevuti 2 file · 0 già presenti") }
        assertEquals("alpha", File(phone, "a.txt").readText())
        assertEquals("beta", File(phone, "sub/deep/b.txt").readText())
        // Lists only the top level: c.txt is absent and the subfolder arrived as one entry.
        assertEquals(listOf("a.txt", "sub"), phone.list()!!.sorted())
    }

    // One PC file saved to the document the picker hands back; the same document picked again already
    // holds the file and is left as it is.
    @Test fun savesOnePcFileToAPickedDocument() {
        // Registers the documents provider, so the DocumentsContract calls below resolve to a real
        // folder.
        ExternalStorageDocuments.install()
        fixture.pcFile("Docs/report.pdf", "pdf bytes")
        phoneDir("Documents")
        fixture.pair(rule)
        click("Sfoglia file del PC")
        dismissNotices()
        click("Docs")
        click("Seleziona")
        click("report.pdf")
        click("Salva come…")
        // No picker runs in the sandbox, so the test captures the request and answers it itself,
        // creating the document and returning its URI.
        val request = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
        assertEquals("report.pdf", request.intent.getStringExtra(Intent.EXTRA_TITLE))
        val folder = DocumentsContract.buildDocumentUri(ExternalStorageDocuments.AUTHORITY, "primary:Documents")
        // Creates an empty file now; the download must then fill it.
        val document = DocumentsContract.createDocument(rule.activity.contentResolver, folder, "application/pdf", "report.pdf")
        shadowOf(rule.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(document))
        fixture.waitFor { shown("Salvato sul dispositivo: report.pdf • copia verificata") }
        // The provider's "primary:Documents" and phoneRoot()/Documents name the same folder, so
        // the saved bytes can be read back as a plain file.
        val saved = File(phoneRoot(), "Documents/report.pdf")
        assertEquals("pdf bytes", saved.readText())
        assertTrue(notifications().contains("Download completato: report.pdf"))
        click("Più tardi")
        // Pins the date, so the check below can prove the second save left the document untouched.
        saved.setLastModified(1_000_000_000_000)
        click("Salva come…")
        val again = shadowOf(rule.activity).nextStartedActivityForResult
        // The same document again, now already holding identical bytes, which leads to the
        // already-present message.
        shadowOf(rule.activity).receiveResult(again.intent, Activity.RESULT_OK, Intent().setData(document))
        fixture.waitFor { shown("I file sono già presenti nella cartella") }
        assertEquals(1_000_000_000_000, saved.lastModified())
        assertEquals("pdf bytes", saved.readText())
    }

    // Phone files and a folder sent into a PC folder; a second send finds them present.
    @Test fun sendsPhoneFilesAndAFolderToAPcFolder() {
        File(phoneDir("Pics/album"), "two.txt").writeText("second")
        File(phoneRoot(), "Pics/one.txt").writeText("first")
        // Not selected: the PC listing at the end must not contain it.
        File(phoneRoot(), "Pics/left.txt").writeText("left out")
        // An existing PC file, which the send must keep.
        fixture.pcFile("Docs/old.txt", "old")
        val model = fixture.pair(rule)
        click("Invia file dal telefono al PC")
        click("Pics")
        click("Seleziona")
        click("one.txt")
        click("album")
        click("Scegli la cartella sul PC (2)")
        dismissNotices()
        click("Docs")
        click("Invia qui")
        fixture.waitFor { shown("2 elementi verranno inviati dal telefono in Docs sul PC.") }
        click("Sì, continua")
        fixture.waitFor { shown("Inviati 2 file · 0 già presenti") }
        val pc = File(fixture.pc.root, "Docs")
        assertEquals("first", File(pc, "one.txt").readText())
        assertEquals("second", File(pc, "album/two.txt").readText())
        // Sorted top-level listing: old.txt survived, both sent entries are there and left.txt is
        // not.
        assertEquals(listOf("album", "old.txt", "one.txt"), pc.list()!!.sorted())
        // Sends one.txt again straight through the model. Its copy already on the PC is identical.
        start(model) { send(rule.activity, listOf(Uri.fromFile(File(phoneRoot(), "Pics/one.txt"))), "Docs") }
        // Either wording of the single-duplicate prompt passes.
        fixture.waitFor { shown("1 file è già presente") || shown("Il file è già presente") }
        click("Annulla copia")
        fixture.waitFor { shown("I file sono già presenti nella cartella") }
    }

    // The home button "File ricevuti" lists what arrived in the receive destination.
    @Test fun receivedFilesScreenListsWhatArrived() {
        fixture.pcFile("Docs/photo.txt", "arrived")
        val model = fixture.pair(rule)
        // The saved receive destination, read as a path string.
        val destination = File(PhoneReceiveDestination.load(rule.activity))
        receive(model, destination, "Docs/photo.txt")
        fixture.waitFor { shown("Ricevuti 1 file") }
        click("File ricevuti")
        fixture.waitFor { shown("photo.txt") }
        // The screen shows the destination through the same label function the app uses.
        assertTrue(shown("Salvato in: ${PhoneReceiveDestination.label(rule.activity, destination.path)}"))
        assertEquals("arrived", File(destination, "photo.txt").readText())
    }

    // The card and the foreground service while a file comes in, a notification per finished
    // file, and Cancel stopping a large transfer and removing its partial file.
    @Test fun progressCardServiceNotificationsAndCancel() {
        fixture.pcFile("Docs/a.txt", "a")
        fixture.pcFile("Docs/b.txt", "b")
        // setLength makes a 512 << 20 = 536,870,912-byte file without writing it. It is large
        // enough to still be arriving when Cancel is pressed.
        RandomAccessFile(File(fixture.pc.root, "Docs/big.bin"), "rw").use { it.setLength(512L shl 20) }
        val phone = phoneDir("Inbox")
        val model = fixture.pair(rule)
        // Two small files first, so one completion notification per file can be checked.
        receive(model, phone, "Docs/a.txt", "Docs/b.txt")
        fixture.waitFor { shown("Ricevuti 2 file") }
        assertTrue(notifications().containsAll(listOf("Download completato: a.txt", "Download completato: b.txt")))
        receive(model, phone, "Docs/big.bin")
        // Waits for bytes to flow, so Cancel lands mid-transfer rather than before it starts.
        fixture.waitFor { shown("Download in corso") && model.transferred > 0 }
        // Drains Robolectric's queue of started-service intents and keeps the last one. last()
        // throws if the app started none.
        val started = generateSequence { shadowOf(app).nextStartedService }.last()
        // Robolectric only records startService, so the service is built from that intent here to
        // read its foreground notification.
        val service = Robolectric.buildService(TransferProgressService::class.java, started).create().startCommand(0, 1).get()
        assertEquals("Download in corso", shadowOf(service).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))
        // Exact match, so only the node whose whole text is this label is clicked.
        click("Annulla trasferimento", substring = false)
        fixture.waitFor { shown("Ricezione annullata") }
        // Cancelling must stop the progress service.
        assertEquals(TransferProgressService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // Only the two earlier files remain, so the partial big.bin was removed.
        assertEquals(listOf("a.txt", "b.txt"), phone.list()!!.sorted())
    }

    // All present → the overwrite prompt; a changed file → the replace prompt; each answer does what it says.
    @Test fun duplicateAndOverwritePrompts() {
        fixture.pcFile("Docs/a.txt", "alpha")
        fixture.pcFile("Docs/b.txt", "beta")
        val phone = phoneDir("Download")
        val model = fixture.pair(rule)
        receive(model, phone, "Docs/a.txt", "Docs/b.txt")
        fixture.waitFor { shown("Ricevuti 2 file") }
        // Both files are now identical on the phone, which gives the all-present prompt.
        receive(model, phone, "Docs/a.txt", "Docs/b.txt")
        click("2 file sono già presenti nella cartella di destinazione")
        click("Annulla copia")
        fixture.waitFor { shown("I file sono già presenti nella cartella") }
        // a.txt now differs while b.txt still matches, so only one name clashes.
        File(phone, "a.txt").writeText("changed on the phone")
        receive(model, phone, "Docs/a.txt", "Docs/b.txt")
        // The clash count is 1 (a.txt); the identical b.txt is not counted here.
        click("1 file hanno già lo stesso nome")
        click("Annulla copia")
        fixture.waitFor { shown("Ricezione annullata") }
        // Cancelling the replace prompt kept the phone's edit.
        assertEquals("changed on the phone", File(phone, "a.txt").readText())
        receive(model, phone, "Docs/a.txt", "Docs/b.txt")
        click("Sostituisci")
        // Replace rewrote a.txt and reported b.txt as already present: 1 received, 1 present.
        fixture.waitFor { shown("Ricevuti 1 file · 1 già presenti") }
        assertEquals("alpha", File(phone, "a.txt").readText())
    }

    // Little room → WARN may go on when asked; no room → BLOCK only refuses.
    @Test fun notEnoughSpacePrompt() {
        fixture.pcFile("Docs/a.txt", "alpha")
        val warn = phoneDir("Warn")
        val full = phoneDir("Full")
        // registerStats takes total, free and available blocks: Warn has 10,000 of 20,000
        // available, Full has none.
        ShadowStatFs.registerStats(warn, 20_000, 10_000, 10_000)
        ShadowStatFs.registerStats(full, 20_000, 0, 0)
        val model = fixture.pair(rule)
        receive(model, warn, "Docs/a.txt")
        click("Il file entra, ma manca il margine di sicurezza")
        click("Continua comunque")
        fixture.waitFor { shown("Ricevuti 1 file") }
        assertEquals("alpha", File(warn, "a.txt").readText())
        receive(model, full, "Docs/a.txt")
        click("Non puoi forzare il trasferimento")
        // The blocking prompt offers no way to go on.
        assertFalse(shown("Continua comunque"))
        click("Rifiuta")
        fixture.waitFor { shown("Ricezione annullata") }
        // A refused receive leaves the folder empty.
        assertEquals(0, full.list()!!.size)
    }

    // The card checks access again on resume, asks for it, and shows it granted.
    @Test fun fileAccessCardRequestsAndRechecksAccess() {
        // Sets this app's MANAGE_EXTERNAL_STORAGE app-op in the shadow AppOpsManager.
        fun access(mode: Int) = shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName, mode)
        access(AppOpsManager.MODE_IGNORED)
        // Going to STARTED pauses the resumed activity, and going back to RESUMED runs onResume
        // again, so the card rechecks access with the op now ignored.
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        click("Consenti lettura e scrittura", substring = false)
        val request = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, request.intent.action)
        // Access is granted before the result comes back, as the settings screen would grant it.
        access(AppOpsManager.MODE_ALLOWED)
        shadowOf(rule.activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        click("Gestisci o revoca accesso")
        // The granted card's button opens the same settings action.
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, shadowOf(rule.activity).nextStartedActivityForResult.intent.action)
    }

    // A PC that sends its replies in chunks, with no length: the short upload reply still counts the file as sent.
    @Test fun anUploadReplySentInChunksCountsTheFileAsSent() {
        File(phoneDir("Out"), "x.txt").writeText("x")
        fixture.pcFile("Docs/old.txt", "old")
        // Switches the fixture's PC to chunked replies for this test.
        fixture.pc.chunked = true
        val model = fixture.pair(rule)
        start(model) { send(rule.activity, listOf(Uri.fromFile(File(phoneRoot(), "Out/x.txt"))), "Docs") }
        fixture.waitFor { shown("Inviati 1 file · 0 già presenti") }
        assertEquals("x", File(fixture.pc.root, "Docs/x.txt").readText())
    }

    // A PC folder standing where a phone file would go: the PC refuses the upload (409) and the
    // whole send stops, overwriting nothing.
    @Test fun refusedUploadStopsTheSend() {
        File(phoneDir("Out"), "x.txt").writeText("x")
        File(phoneRoot(), "Out/y.txt").writeText("y")
        // A folder named x.txt on the PC, where the phone's file would go.
        File(fixture.pc.root, "Docs/x.txt").mkdirs()
        val model = fixture.pair(rule)
        // x.txt goes first. Its refusal must stop the send before y.txt is uploaded.
        start(model) { send(rule.activity, listOf("Out/x.txt", "Out/y.txt").map { Uri.fromFile(File(phoneRoot(), it)) }, "Docs") }
        fixture.waitFor { shown("Invio non completato.") }
        assertTrue(File(fixture.pc.root, "Docs/x.txt").isDirectory)
        assertFalse(File(fixture.pc.root, "Docs/y.txt").exists())
    }

    // A PC file whose bytes change behind an unchanged size and date: the hash check refuses the
    // copy and the picked document is removed.
    @Test fun checksumMismatchRemovesTheDocument() {
        ExternalStorageDocuments.install()
        // pcFile returns the created file, which is changed below.
        val file = fixture.pcFile("Docs/a.txt", "alpha")
        phoneDir("Documents")
        val model = fixture.pair(rule)
        val folder = DocumentsContract.buildDocumentUri(ExternalStorageDocuments.AUTHORITY, "primary:Documents")
        // Each call creates a new document in Documents and downloads into it. pcEntry runs inside
        // start, so it reads size and date at that moment.
        fun save(name: String) = start(model) {
            download(rule.activity, DocumentsContract.createDocument(rule.activity.contentResolver, folder, "text/plain", name)!!, pcEntry("Docs/a.txt"))
        }
        save("first.txt")
        fixture.waitFor { shown("Salvato sul dispositivo: a.txt") }
        val modified = file.lastModified()
        // Same length (5 bytes) and the date restored on the next line, so only the content
        // differs.
        file.writeText("ALPHA")
        file.setLastModified(modified)
        save("second.txt")
        fixture.waitFor { shown("Download non completato") }
        // second.txt was deleted; only the first, verified copy remains.
        assertEquals(listOf("first.txt"), File(phoneRoot(), "Documents").list()!!.toList())
    }

    // A download cut half way resumes from where it stopped (Range + If-Range → 206): the PC file's
    // head is changed at the cut, so only a resume gives the original bytes and a matching hash.
    @Test fun interruptedDownloadResumes() {
        // 8 << 20 = 8,388,608 bytes. The fixed seed makes the content the same on every run.
        val original = Random(7).nextBytes(8 shl 20)
        val file = File(fixture.pc.root, "Docs/big.bin").apply { parentFile!!.mkdirs(); writeBytes(original) }
        var cuts = 0
        // Port 0 picks a free port. The proxy listens on the PC's host address, so only the port
        // in the invite has to change.
        val proxy = ServerSocket(0, 50, InetAddress.getByName(fixture.pc.host))
        thread(isDaemon = true) {
            while (true) {
                // accept throws once the proxy is closed at the end, which ends this loop.
                val phone = runCatching { proxy.accept() }.getOrNull() ?: break
                // One PC connection for each phone connection, so a resumed request gets a fresh
                // pair.
                val pc = Socket(fixture.pc.host, fixture.pc.port)
                // Requests pass to the PC unchanged.
                thread(isDaemon = true) { runCatching { phone.getInputStream().copyTo(pc.getOutputStream()) } }
                thread(isDaemon = true) {
                    runCatching {
                        val buffer = ByteArray(8192)
                        var forwarded = 0L
                        while (true) {
                            val read = pc.getInputStream().read(buffer).takeIf { it >= 0 } ?: break
                            phone.getOutputStream().write(buffer, 0, read)
                            forwarded += read
                            // Cuts only the first stream to pass 4 << 20 = 4,194,304 forwarded
                            // bytes. Later connections, such as the resume, pass through whole.
                            if (forwarded > 4 shl 20 && cuts == 0) {
                                cuts++
                                val modified = file.lastModified()
                                // Zeroes the first 1 MiB in place. Length stays 8 MiB, so a
                                // restart from byte 0 would get the wrong head.
                                RandomAccessFile(file, "rw").use { it.write(ByteArray(1 shl 20)) }
                                // Size and date stay as they were, so the If-Range check still
                                // accepts the resume.
                                file.setLastModified(modified)
                                break
                            }
                        }
                    }
                    // Closing both sockets cuts the phone's download mid-stream.
                    phone.close()
                    pc.close()
                }
            }
        }
        // Paired by hand rather than through fixture.pair, so that the connection goes through the
        // proxy.
        val model = ViewModelProvider(rule.activity)[ConnectionViewModel::class.java]
        // Swaps the PC's port for the proxy's in the invite. The match includes the trailing '&',
        // so the port must be followed by another parameter.
        rule.runOnUiThread { model.connect(fixture.pc.invite.replace("port=${fixture.pc.port}&", "port=${proxy.localPort}&")) }
        // Waits for the PC to log the pairing request, then approves it from the PC side.
        fixture.pc.await(Regex("pairing request from"))
        fixture.pc.command("approve")
        fixture.waitFor { model.connected }
        val phone = phoneDir("Download")
        receive(model, phone, "Docs/big.bin")
        // Either outcome ends the wait. The assertions below decide which one passed.
        fixture.waitFor(60_000) { shown("Ricevuti 1 file") || shown("Ricezione interrotta") }
        // Ends the proxy's accept loop.
        proxy.close()
        assertEquals(1, cuts)
        // Equal bytes are only possible if the second request resumed after the cut instead of
        // starting over.
        assertArrayEquals(original, File(phone, "big.bin").readBytes())
    }
}
