/*
 * Exercises pairing and the session's lifecycle against a running PcReplacement. Invites reach the
 * app as faked scanner results, and approvals or refusals are typed at the PC console. Outcomes
 * are read from on-screen text, ConnectionViewModel state, the record in SecureDeviceStore and the
 * PC's own /status answers. PcFixture is the outer rule, so the Italian language and the PC are
 * ready before MainActivity starts. Restarts reuse fixture.dir, so the PC keeps its certificate
 * and credentials.
 */
package com.example.calnevan

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import calnevan.pc.PcReplacement
import com.calnevan.shared.PairingInvite
import com.google.zxing.client.android.Intents
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PairingTest {
    val fixture = PcFixture()
    val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(fixture).around(rule)

    /**
     * Resolved again on each access, so it returns the same ViewModel instance the current
     * activity's screen uses.
     */
    private val model get() = ViewModelProvider(rule.activity)[ConnectionViewModel::class.java]
    /**
     * Re-read on every access, so a poll in waitFor sees what the app writes after pairing.
     */
    private val stored get() = SecureDeviceStore(rule.activity.application).read()

    /** Taps "Scansiona codice QR" and hands [text] back as the scanner activity would. */
    private fun scan(text: String) {
        rule.onNodeWithText("Scansiona codice QR").performScrollTo().performClick()
        // Robolectric records the for-result start made by the tap. Feeding RESULT_OK with the
        // scan extra back through receiveResult delivers the text to the app's result callback.
        val activity = shadowOf(rule.activity)
        val started = activity.nextStartedActivityForResult
        activity.receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, text))
    }

    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun tickRemember() =
        rule.onNode(isToggleable() and hasAnySibling(hasText("Ricorda dispositivo"))).performScrollTo().performClick()

    /**
     * Built only from the PC's host, port and fingerprint, so it can query /status or forget a
     * credential apart from the app's own connection.
     */
    private fun pcClient() = PairingClient(PairingInvite(fixture.pc.host, fixture.pc.port, fixture.pc.fingerprint, "", 0))

    /** The answer of the PC's /status to [token]: 200 or its HTTP error code. */
    private fun statusCode(token: String) = pcClient().use {
        // Any failure other than ServerResponseException fails the cast and surfaces as a test
        // error instead of a code.
        runCatching { it.status(token); 200 }.getOrElse { e -> (e as ServerResponseException).code }
    }

    /** The PC program started again over the same folder (same certificate and credentials). */
    private fun startPc(port: Int) {
        // j10 passes 0 and then expects a port that differs from the old one. j11 passes the old
        // port, so the address stays the same.
        fixture.pc = PcReplacement("10.77.0.1", port, fixture.dir).start()
    }

    @Test fun j08ScanningTheQrPairsOnceThePcApprovesWithTheSameCode() {
        scan(fixture.pc.invite)
        // The console prints a six-digit code for the request, and the app must show the same code
        // before the PC approves it.
        val code = fixture.pc.await(Regex("code (\\d{6})")).groupValues[1]
        fixture.waitFor { shown(code) }
        fixture.pc.command("approve $code")
        fixture.waitFor { shown("PC collegato. Canale HTTPS verificato.") }
        fixture.pc.await(Regex("pairing of .* approved"))
        assertFalse(shown(code))
    }

    @Test fun j09RememberingLaterStoresTheCredentialAndUntickingRevokesIt() {
        val model = fixture.pair(rule)
        tickRemember()
        fixture.pc.await(Regex("remembered"))
        fixture.waitFor { stored.has("credential") }
        val credential = stored.getString("credential")
        // Remembering makes the stored credential the session token itself, which the PC accepts
        // with 200 until unticking revokes it and /status answers 401.
        assertEquals(credential, model.sessionToken)
        assertEquals(200, statusCode(credential))
        tickRemember()
        fixture.waitFor { shown("Dispositivo dimenticato e accesso revocato.") }
        assertFalse(stored.has("credential"))
        assertEquals(401, statusCode(credential))
    }

    @Test fun j10ANewStartReconnectsByItselfToTheRememberedPcOnItsNewPort() {
        // Ticked before pairing, so the very first session is remembered and its credential is
        // stored.
        tickRemember()
        fixture.pair(rule)
        val oldPort = fixture.pc.port
        // Destroying the activity and then stopping the PC means the next launch starts with only
        // the stored record to go on.
        rule.activityRule.scenario.moveToState(Lifecycle.State.DESTROYED)
        fixture.pc.stop()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            var model: ConnectionViewModel? = null
            scenario.onActivity { model = ViewModelProvider(it)[ConnectionViewModel::class.java] }
            // Not found yet: it tries again by itself.
            fixture.waitFor { shown("PC non raggiungibile. Verifico di nuovo la connessione automaticamente…") }
            // The restart on port 0 gives a new port, so the app must find the PC again and update
            // the stored port, as the two asserts check.
            startPc(0)
            fixture.waitFor { model!!.connected }
            assertEquals(fixture.pc.port, stored.getInt("port"))
            assertNotEquals(oldPort, fixture.pc.port)
        }
    }

    @Test fun j11AStoppedPcShowsReconnectingAndIsFoundAgainOnceRestarted() {
        // Remembered: sessions end with the PC program, its credential outlives it.
        tickRemember()
        val model = fixture.pair(rule)
        fixture.pc.stop()
        fixture.waitFor { shown("Rete temporaneamente non disponibile · riconnessione automatica…") }
        // Same folder and same port, so the remembered credential is still valid and the existing
        // model reconnects by itself.
        startPc(fixture.pc.port)
        fixture.waitFor { shown("PC collegato. Canale HTTPS verificato.") }
        assertTrue(model.connected)
    }

    @Test fun j12DisconnectEndsTheSession() {
        val model = fixture.pair(rule)
        rule.onNodeWithText("Disconnetti").performScrollTo().performClick()
        fixture.waitFor { shown("Nessun PC collegato") }
        assertFalse(model.connected)
        assertEquals(null, model.sessionToken)
    }

    @Test fun j13TheStatusCardShowsTheConnection() {
        fixture.pair(rule)
        fixture.waitFor { shown("Connesso") }
        rule.onNodeWithText("10.77.0.1").assertExists()
        rule.onNodeWithText("Disconnetti").assertExists()
    }

    @Test fun invitesThatParseRefusesShowTheirMessageAndNeverReachThePc() {
        val pc = fixture.pc
        // The first invite carries a timestamp already past, and the second names a host outside
        // the local network. Neither may produce a pairing request at the PC.
        scan(PairingInvite(pc.host, pc.port, pc.fingerprint, pc.newToken(), System.currentTimeMillis() - 1).encode())
        fixture.waitFor { !model.busy && model.message.isEmpty() }
        scan(PairingInvite("192.0.2.1", pc.port, pc.fingerprint, pc.newToken(), System.currentTimeMillis() + 60_000).encode())
        fixture.waitFor { shown("Il QR deve indicare un PC sulla rete locale") }
        assertFalse(pc.lines().any { "pairing request" in it })
    }

    @Test fun aRefusedPairingAndAForeignCertificateEachEndTheAttemptWithTheirMessage() {
        scan(fixture.pc.invite)
        fixture.pc.await(Regex("pairing request"))
        fixture.pc.command("refuse")
        fixture.waitFor { shown("Il PC ha rifiutato l’abbinamento.") }
        fixture.pc.command("invite")
        // After the refusal, a fresh invite is issued and scanned with a fingerprint that is not
        // the PC's. The pin check must then end the attempt without a second request.
        scan(PairingInvite.parse(fixture.pc.invite, System.currentTimeMillis()).copy(fingerprint = "0".repeat(64)).encode())
        fixture.waitFor { shown("Connessione interrotta o non autorizzata. Controlla rete, autorizzazione e QR sul PC.") }
        // The pin refused the PC before its invite token was sent.
        assertEquals(1, fixture.pc.lines().count { "pairing request" in it })
        assertFalse(model.connected)
    }

    @Test fun aRevokedCredentialEndsTheSessionAndIsRefusedOnReconnect() {
        tickRemember()
        val model = fixture.pair(rule)
        // Revoking the credential from outside the app ends the live session. The retry button
        // then fails with the authorization message.
        pcClient().use { it.forget(stored.getString("credential")) }
        fixture.waitFor { !model.connected }
        rule.onNodeWithText("Riconnetti e riprova").performScrollTo().performClick()
        fixture.waitFor { shown("Accesso non autorizzato o identità del PC non valida. Verifica il dispositivo sul server.") }
        assertFalse(model.connected)
    }
}
