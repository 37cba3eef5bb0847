package com.example.calnevan

import android.content.Intent
import android.graphics.BitmapFactory
import androidx.compose.ui.test.assertWidthIsEqualTo
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import androidx.compose.ui.geometry.Offset
import androidx.media3.datasource.DataSpec
import coil3.ImageLoader
import coil3.SingletonImageLoader
import coil3.decode.BitmapFactoryDecoder
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The PC's files browsed, viewed as list or grid with thumbnails, photos, videos and other files opened. */
@RunWith(RobolectricTestRunner::class)
class BrowseTest {
    val fixture = PcFixture()
    val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(fixture).around(rule)

    /** Waits while the compose rule's frames run too. */
    private fun await(condition: () -> Boolean) = fixture.waitFor { rule.waitForIdle(); condition() }

    private fun shown(text: String, present: Boolean = true) =
        await { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() == present }

    private fun browse(vararg folders: String): ConnectionViewModel {
        val model = fixture.pair(rule)
        rule.onNodeWithText("Sfoglia file del PC").performScrollTo().performClick()
        shown("Anteprime delle immagini")
        rule.onNodeWithText("OK").performClick()
        for (folder in folders) {
            shown(folder)
            rule.onNodeWithText(folder).performClick()
        }
        return model
    }

    private fun menu(item: String) {
        rule.onNodeWithContentDescription("Opzioni visualizzazione").performClick()
        rule.onNodeWithText(item).performClick()
    }

    /** A real JPEG of [width]×[height] on the PC. */
    private fun pcImage(path: String, width: Int = 400, height: Int = 300): File = File(fixture.pc.root, path).apply {
        parentFile!!.mkdirs()
        ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB).apply {
            createGraphics().apply { color = java.awt.Color.ORANGE; fillRect(0, 0, width / 2, height) }
        }, "jpg", this)
    }

    @Test fun browsesSharedFoldersInAndOutAndSearches() {
        fixture.pcFile("Docs/a.txt", "hello")
        fixture.pcFile("Docs/Sub/b.txt", "b")
        fixture.pcFile("Foto/x.txt", "x")
        browse()
        shown("Cartelle condivise")
        rule.onNodeWithText("Docs").performClick()
        shown("a.txt")
        rule.onNodeWithText("Sub").performClick()
        shown("b.txt")
        rule.onNodeWithText("↑ Cartella superiore").performClick()
        shown("a.txt")
        rule.onNodeWithContentDescription("Cerca").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("a.t")
        shown("Sub", false)
        shown("a.txt")
        rule.onNodeWithContentDescription("Chiudi ricerca").performClick()
        shown("Sub")
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        shown("Foto")
    }

    @Test fun listingFollowsNextOffsetAcrossPagesAndShowsA404() {
        repeat(450) { fixture.pcFile("Many/f%03d.txt".format(it), "$it") }
        fixture.pcFile("Gone/a.txt", "a")
        val model = browse("Many")
        await { !model.listing && model.entries.size == 450 }
        assertEquals((0 until 450).map { "Many/f%03d.txt".format(it) }, model.entries.map { it.path })
        assertEquals(-1, model.nextOffset)
        rule.onNodeWithText("↑ Cartella superiore").performClick()
        shown("Gone")
        File(fixture.pc.root, "Gone").deleteRecursively()
        rule.onNodeWithText("Gone").performClick()
        shown("Accesso alle cartelle non disponibile. Sul PC apri Dispositivi → il tuo dispositivo → Aggiungi cartella condivisa, poi premi Riprova.")
    }

    @Test fun viewMenuSwitchesListGridsAndNamesWithItsDialogs() {
        fixture.pcFile("Docs/a.txt", "hello")
        fixture.pcFile("Docs/Sub/b.txt", "b")
        val model = browse("Docs")
        shown("a.txt")
        fun tileWidth() = rule.onNode(hasText("a.txt")).fetchSemanticsNode().size.width
        val list = tileWidth()
        menu("Griglia · 3 colonne")
        rule.onNodeWithText("Nomi nella griglia").assertExists()
        rule.onNodeWithText("Nascondi nomi").performClick()
        shown("a.txt", false)
        rule.onNodeWithContentDescription("Sub").performClick()
        // Sub is listed before going up again: up from a folder still shown goes to its parent.
        await { !model.listing && model.folder == "Docs/Sub" }
        shown("b.txt", false)
        rule.onNodeWithText("↑ Cartella superiore").performClick()
        // Going back up brings the names back, with a notice.
        shown("Nomi nuovamente visibili")
        rule.onNodeWithText("OK").performClick()
        shown("a.txt")
        val three = tileWidth()
        menu("Griglia · 5 colonne")
        rule.onNodeWithText("Mostra nomi").performClick()
        val five = tileWidth()
        menu("Elenco")
        shown("a.txt")
        assertTrue("$list > $three > $five", list > three && three > five)
        assertEquals(list, tileWidth())
    }

    @Test fun listAndGridShowThePcThumbnails() {
        pcImage("Foto/a.jpg")
        val model = browse("Foto")
        // The row's picture takes the thumbnail's size once the 64 px thumbnail has arrived, with no other redraw.
        await { runCatching { rule.onNodeWithContentDescription("a.jpg", useUnmergedTree = true).assertWidthIsEqualTo(AppUiTokens.fileListRemoteThumbnailSize) }.isSuccess }
        assertEquals(64, model.thumbnail(model.entries.single(), false)!!.width)
        menu("Griglia · 4 colonne")
        rule.onNodeWithText("Mostra nomi").performClick()
        await { model.thumbnail(model.entries.single(), true)?.width == 256 }
    }

    @Test fun aThumbnailThePcCannotMakeKeepsItsIconAndBrowsingGoesOn() {
        pcImage("Foto/a.jpg")
        ImageIO.write(BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", File(fixture.pc.root, "Foto/b.png"))
        fixture.pcFile("Foto/rotta.jpg", "not a photo")
        val model = browse("Foto")
        await { model.entries.size == 3 && model.entries.filter { it.name != "rotta.jpg" }.all { model.thumbnail(it) != null } && model.thumbnailJobs.isEmpty() }
        // The PC answers 415 for the broken one: no thumbnail, and nothing thrown on the main looper.
        assertNull(model.thumbnail(model.entries.single { it.name == "rotta.jpg" }))
        rule.onNodeWithText("↑ Cartella superiore").performClick()
        shown("Foto")
    }

    @Test fun photoGridPreparesThumbnailsOnDiskAndKeepsThem() {
        repeat(5) { pcImage("Foto/p$it.jpg", 600, 400) }
        val model = browse("Foto")
        shown("p0.jpg")
        menu("Griglia foto")
        val thumbs = File(rule.activity.filesDir, "photo-grid-thumbnails-v2")
        await { thumbs.walk().any { it.name == "preparation.json" && it.readText().contains("\"complete\":true") } }
        assertEquals(5, thumbs.walk().count { it.extension == "thumb" })
        // A new run of the app has the prepared thumbnails on disk only: the tiles read them from there.
        model.thumbnailLoader.clearMemory()
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        menu("Griglia foto")
        await { model.entries.all { model.preparedThumbnailInMemory(it) != null } }
    }

    // A photo opened while the grid prepares holds the workers back; the others may take the last photos meanwhile.
    @Test fun photoGridWorkersHeldBackByAnOpenPhotoStopAtTheEndOfTheList() {
        repeat(5) { pcImage("Foto/p$it.jpg") }
        val model = browse("Foto")
        await { model.entries.size == 5 && !model.listing }
        var done = 0
        runBlocking {
            model.preparePhotoGrid(model.entries, false) { completed, _, _ ->
                // Opened once the first photo is ready, closed when the fourth is: the fourth worker takes the last.
                if (completed == 1) model.photoForeground = true
                if (completed == 4) model.photoForeground = false
                done = completed
            }
        }
        assertEquals(5, done)
    }

    // A small photo's thumbnail stands in at 256 px; once memory lets it go, its copy on disk is read, not fetched again.
    @Test fun aSmallPhotosThumbnailOnDiskOutlivesItsMemoryEntry() {
        fun png(edge: Int) = java.io.ByteArrayOutputStream().also { ImageIO.write(BufferedImage(edge, edge, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        val loader = RemoteThumbnailLoader(rule.activity)
        val small = png(100)
        val large = png(2048)
        val photo = PcFile("s.png", "Foto/s.png", false, small.size.toLong(), 1)
        var fetches = 0
        runBlocking {
            loader.load("pc", photo, 256, { fetches++; small }, persist = true)
            // Large thumbnails fill the memory budget (64 MiB at most) and push the small one out.
            repeat(10) { loader.load("pc", PcFile("l$it.png", "Foto/l$it.png", false, 1, 1), 1024, { large }) }
            assertNull(loader.getMemory(loader.key("pc", photo, 256)))
            assertEquals(100, loader.load("pc", photo, 256, { fetches++; small }, persist = true)!!.width)
        }
        assertEquals(1, fetches)
    }

    @Test fun photoOpensWithPreviewThenOriginalAndClosesWhenThePcChangesIt() {
        val original = pcImage("Foto/a.jpg", 1200, 900)
        // Robolectric has no ImageDecoder: Coil decodes the preview with BitmapFactory here.
        SingletonImageLoader.setUnsafe(ImageLoader.Builder(rule.activity).components { add(BitmapFactoryDecoder.Factory()) }.build())
        val model = browse("Foto")
        shown("a.jpg")
        rule.onNodeWithText("a.jpg").performClick()
        shown("Anteprima · Pizzica per ingrandire")
        val photo = model.openedPhoto!!
        await { photo.preview != null }
        val preview = BitmapFactory.decodeFile(photo.preview!!.path)
        assertEquals(1200 to 900, preview.width to preview.height)
        rule.onNodeWithTag("photo-surface").performTouchInput {
            pinch(center - Offset(10f, 0f), center - Offset(200f, 0f), center + Offset(10f, 0f), center + Offset(200f, 0f))
        }
        await { photo.original != null }
        assertArrayEquals(original.readBytes(), photo.original!!.readBytes())
        pcImage("Foto/a.jpg", 800, 600)
        await { model.openedPhoto == null }
        shown("Foto non più disponibile. Controlla connessione e autorizzazioni.")
        await { !photo.directory!!.exists() }
    }

    @Test fun videoIsStreamedByRangeAndItsDownloadIsCachedForTheNextPlay() {
        val bytes = Random.nextBytes(200_000)
        File(fixture.pc.root, "Film/my clip.mp4").apply { parentFile!!.mkdirs(); writeBytes(bytes) }
        val model = browse("Film")
        shown("my clip.mp4")
        rule.onNodeWithText("my clip.mp4").performClick()
        await { model.openedVideo != null }
        val video = model.openedVideo!!
        val streamed = runBlocking(Dispatchers.IO) {
            video.source!!.createDataSource().run {
                open(DataSpec.Builder().setUri(video.uri).setPosition(150_000).build())
                val part = generateSequence { ByteArray(8192).let { b -> read(b, 0, b.size).takeIf { it > 0 }?.let { b.copyOf(it) } } }
                    .fold(ByteArray(0)) { all, b -> all + b }
                close()
                part
            }
        }
        assertArrayEquals(bytes.copyOfRange(150_000, 200_000), streamed)
        // The fallback the player takes when streaming fails: the whole file, checked, into the cache.
        val local = runBlocking { video.download!!.invoke { } }
        assertArrayEquals(bytes, local.readBytes())
        rule.runOnUiThread { model.closeVideo() }
        rule.onNodeWithText("my clip.mp4").performClick()
        await { model.openedVideo != null }
        assertEquals(local, model.openedVideo!!.cached)
    }

    @Test fun otherFileOpensInASystemAppThroughTheFileProvider() {
        fixture.pcFile("Docs/doc.pdf", "%PDF-1.4 test")
        browse("Docs")
        shown("doc.pdf")
        rule.onNodeWithText("doc.pdf").performClick()
        val app = shadowOf(rule.activity.application)
        var intent: Intent? = null
        await { intent = app.nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW } ?: intent; intent != null }
        assertEquals(Intent.ACTION_VIEW, intent!!.action)
        assertEquals("application/pdf", intent!!.type)
        assertEquals("com.example.calnevan.files", intent!!.data!!.authority)
        assertTrue(intent!!.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals("%PDF-1.4 test", rule.activity.contentResolver.openInputStream(intent!!.data!!)!!.reader().readText())
    }
}
