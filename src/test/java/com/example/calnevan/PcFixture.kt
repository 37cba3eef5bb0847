package com.example.calnevan

import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import calnevan.pc.PcReplacement
import android.os.Looper
import java.io.File
import java.time.Duration
import java.nio.file.Files
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/**
 * The PC replacement (stubs/pc) on the test namespace's private address, over a fresh folder, and the
 * app's language stored before MainActivity starts (outer rule around the compose rule).
 */
class PcFixture(private val language: String = "it") : ExternalResource() {
    val dir: File = Files.createTempDirectory("pc").toFile()
    lateinit var pc: PcReplacement

    override fun before() {
        AppLanguageStore.save(ApplicationProvider.getApplicationContext(), language)
        // As in a new process: no backup state left in memory by an earlier test.
        BackupMonitor.restore(ApplicationProvider.getApplicationContext())
        pc = PcReplacement("10.77.0.1", 0, dir).start()
    }

    override fun after() {
        pc.stop()
        dir.deleteRecursively()
    }

    /** A file of the PC's shared folders, written with [text]. */
    fun pcFile(path: String, text: String): File =
        File(pc.root, path).apply { parentFile!!.mkdirs(); writeText(text) }

    /**
     * Pairs the running app with the PC: the invite as the scanner hands it, then approval at the PC's console.
     * Returns once the first listing that the app starts on connecting has arrived: its arrival clears the file
     * message, so a message set before it would be gone.
     */
    fun pair(rule: AndroidComposeTestRule<*, MainActivity>): ConnectionViewModel {
        val model = ViewModelProvider(rule.activity)[ConnectionViewModel::class.java]
        rule.runOnUiThread { model.connect(pc.invite) }
        pc.await(Regex("pairing request from"))
        pc.command("approve")
        waitFor { model.connected && !model.listing }
        return model
    }

    /**
     * Waits in real time for work on the PC and on IO threads, while the main looper's clock runs on,
     * so the app's coroutines on the main thread resume and its delays pass.
     */
    fun waitFor(timeoutMs: Long = 20_000, condition: () -> Boolean) {
        val end = System.nanoTime() + timeoutMs * 1_000_000
        while (!condition()) {
            check(System.nanoTime() < end) { "Timed out; PC console: ${pc.lines().takeLast(5)}" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }
}
