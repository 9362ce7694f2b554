/*
 * Drives NativeGameActivity's Compose screen against a GameServerStandIn, finding nodes by
 * semantics labels and invoking their click or set-text actions. Each test opens one or more
 * activities with a GameAccess in the "access" extra. It then waits for a label to appear or for
 * the server to record an action. The tests check what the server applied, or what GameResume
 * holds. Every opened controller is collected so teardown can stop it before the server, even when
 * a test restarts the server.
 */
package fr.evbeno.ludovive.play

import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import fr.evbeno.ludovive.startMlKit
import fr.evbeno.ludovive.stubs.AndroidKeyStoreStandIn
import fr.evbeno.ludovive.stubs.GameServerStandIn
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.SensorBuilder
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NativeGameActivityTest {
    /**
     * Set in start and replaced by a test that restarts the server.
     */
    private lateinit var server: GameServerStandIn
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Getters, so each access follows the current server.endpoint.
     */
    private val alice get() = GameAccess(server.endpoint, "LUDO42", "alice-token-0000000001", "alice-host-token-00000001")
    private val bob get() = GameAccess(server.endpoint, "LUDO42", "bob-token-00000000000001")
    private val carol get() = GameAccess(server.endpoint, "LUDO42", "carol-token-000000000001")

    /**
     * The key store is installed before anything opens a vault.
     */
    @Before fun start() { AndroidKeyStoreStandIn.install(); server = GameServerStandIn.start() }
    /** Compose keeps the first test's Choreographer: a frame left pending would stall the next tests. */
    @After fun stop() { opened.forEach { it.pause().stop().destroy() }; idle(); server.stop() }

    /** Starts the game the way MainActivity does. */
    private fun open(access: GameAccess, extra: String = access.json().toString()) = Robolectric.buildActivity(
        NativeGameActivity::class.java, Intent(app, NativeGameActivity::class.java).putExtra("access", extra),
    ).setup().also { opened += it }.get()
    /**
     * Every activity built by open, in order, for teardown to pause, stop and destroy.
     */
    private val opened = mutableListOf<org.robolectric.android.controller.ActivityController<NativeGameActivity>>()

    /**
     * Advances the main looper by 100 ms of virtual time.
     */
    private fun idle() = ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)

    /**
     * Bounded by 10 s of real time. Each step idles and sleeps 5 ms so the server's threads can
     * answer.
     */
    private fun until(check: () -> Boolean) {
        val end = System.nanoTime() + 10_000_000_000
        while (!check()) {
            assertTrue("timed out", System.nanoTime() < end)
            idle(); Thread.sleep(5)
        }
    }

    private fun NativeGameActivity.nodes(): List<SemanticsNode> {
        // Assumes the content view's first child's first child is the Compose root; the cast fails
        // if the layout changes.
        val root = (findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as ViewRootForTest
        // Depth-first list that includes the root.
        fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::all)
        return all(root.semanticsOwner.rootSemanticsNode)
    }

    /**
     * Joins text and content descriptions with spaces. shows matches a substring, while click
     * needs the exact label on a clickable node.
     */
    private fun SemanticsNode.label() = (config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()).joinToString(" ")

    private fun NativeGameActivity.shows(text: String) = nodes().any { text in it.label() }
    private fun NativeGameActivity.see(text: String) = until { shows(text) }

    private fun NativeGameActivity.click(label: String) {
        var node: SemanticsNode? = null
        idle()
        // Waits until a matching node exists; node is assigned inside the check.
        until { node = nodes().firstOrNull { it.label() == label && SemanticsActions.OnClick in it.config }; node != null }
        node!!.config[SemanticsActions.OnClick].action!!()
        idle()
    }

    /**
     * Waits until the server records the named action.
     */
    private fun applied(action: String) = until { server.applied.any { it.getString("action") == action } }

    @Test fun showsTheGameSavesItAndLeavesOnExpiry() {
        val game = open(bob)
        game.see("Éclairer"); game.see("Alice"); game.see("En ligne")
        // Loading the game saves its access for resume.
        assertEquals(bob, GameResume.read(app))
        // An "access" extra without fields makes the activity finish.
        assertTrue(open(bob, "{}").isFinishing)
        server.stop()
        // With the server down, the screen still shows "Voter" from what the earlier session
        // stored for the same access.
        open(bob).see("Voter")
        server = GameServerStandIn.start()
        // An unknown token makes the activity finish and clears the saved resume.
        val stale = open(GameAccess(server.endpoint, "LUDO42", "someone-else-token-0001"))
        until { stale.isFinishing }
        assertNull(GameResume.read(app))
    }

    @Test fun sendsAnActionWithItsInputs() {
        val game = open(bob)
        game.click("Éclairer")
        // Sending without choosing a target shows "Choix incomplet" and sends nothing.
        game.see("Choix incomplet")
        game.click("Carol"); game.click("Éclairer")
        applied("scout")
        game.see("Action validée"); game.see("Éclairer : Carol")
        // The chosen option reaches the server as target "p-carol".
        assertEquals("p-carol", server.applied.single().getJSONObject("input").getString("target"))
    }

    @Test fun castsABallotFaceDown() {
        val sensors = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val accelerometer = SensorBuilder.newBuilder().setType(Sensor.TYPE_ACCELEROMETER).build()
        // The accelerometer is registered before open so the activity finds it.
        shadowOf(sensors).addSensor(accelerometer)
        val game = open(bob)
        game.click("Oui"); game.click("Voter face cachée")
        game.see("Retournez le téléphone")
        // Face up at 0 ms, then face down at 100 and 600 ms, a 500 ms hold. Timestamps are in
        // nanoseconds.
        listOf(9.8f to 0L, -9.8f to 100L, -9.8f to 600L).forEach { (z, ms) ->
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(0f, 0f, z))
                .setTimestamp(ms * 1_000_000).build())
        }
        applied("vote")
        assertEquals("yes", server.applied.single().getJSONObject("input").getString("choice"))
    }

    @Test fun twoPlayersCompleteAContact() {
        val giver = open(bob)
        val taker = open(carol)
        taker.click("Pain"); taker.click("Sel"); taker.click("Rencontrer")
        taker.see("Identifier par NFC")
        giver.click("Pain"); giver.click("Vin")
        // Waits for the taker's identity and returns its text, which the giver passes to deliver.
        val identity = { until { taker.game.state.value.identity != null }; taker.game.state.value.identity.toString() }
        // The first round is cancelled to check that the pending meeting disappears; the second is
        // kept.
        repeat(2) { round ->
            giver.click("Rencontrer"); giver.click("Identifier par NFC")
            giver.deliver(identity())
            giver.see("Rencontre en attente"); giver.see("QR de la rencontre")
            if (round == 0) { giver.click("Annuler la rencontre"); until { !giver.shows("Rencontre en attente") } }
        }
        // The proof id from the giver's kept contact.
        val proof = giver.game.state.value.contact!!.getString("proofId")
        taker.click("Fermer la rencontre")
        // The taker's model must include the proof before the received list is opened.
        until { proof in taker.game.state.value.model!!.json.toString() }
        taker.click("Rencontres reçues (1)")
        taker.see("Bob"); taker.see("Pain, Vin")
        taker.click("Scanner la transaction")
        // The contact line combines the proof id with the server's code for it.
        taker.deliver("ludovive:contact:v1:LUDO42:$proof:${server.codeOf(proof)}")
        taker.click("Accepter la transaction")
        giver.click("Envoyer")
        applied("gift")
        // The gift carries the proof as proximityProofId.
        assertEquals(proof, server.applied.single().getString("proximityProofId"))
    }

    @Test fun incomingContactByTypedCodeOrRefused() {
        val taker = open(carol)
        val remote = GameApi(bob) { null }
        // Creates an offer to p-carol directly through the API and returns its proof id.
        val offer = { kotlinx.coroutines.runBlocking {
            remote.request("/proximity/offers", JSONObject().put("targetParticipantId", "p-carol")).getJSONObject("proof").getString("id")
        } }
        val first = offer()
        taker.click("Rencontres reçues (1)")
        taker.click("Code de secours")
        until { taker.nodes().any { SemanticsActions.SetText in it.config } }
        // Fills the first text field with the server's code for the first offer.
        taker.nodes().first { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!(AnnotatedString(server.codeOf(first)!!))
        taker.click("Accepter la transaction")
        // The received list disappears once the only offer is accepted.
        until { !taker.shows("Rencontres reçues") }
        val second = offer()
        taker.click("Rencontres reçues (1)")
        taker.click("Refuser la transaction")
        val states = { kotlinx.coroutines.runBlocking { remote.request("/kit").getJSONArray("proofs").toString() } }
        // Substring checks on the server's proofs JSON: the first is confirmed, the second
        // rejected.
        until { "$first\",\"state\":\"confirmed" in states() && "$second\",\"state\":\"rejected" in states() }
    }

    @Test fun readsTheUrnAndATargetAndAcknowledgesTheReveal() {
        // ML Kit is started before the host activity, which scans.
        startMlKit()
        val host = open(alice)
        val device = app.getSharedPreferences("ludovive-device", Context.MODE_PRIVATE)
        // Waits until this device's public identity holds an urn.
        until { device.getString("publicIdentity", null)?.contains("\"urn\"") == true }
        host.click("As"); host.click("Lire l'urne QR"); host.see("Lecture QR indisponible")
        // The stored identity text is delivered as the read value.
        host.deliver(device.getString("publicIdentity", null)!!)
        host.see("Urne lue"); host.click("Tirer")
        applied("draw")
        host.click("Compris")
        // Acknowledging the reveal removes "Compris".
        until { !host.shows("Compris") }
        host.click("Lire la cible NFC")
        // A target JSON without the "LUDOVIVE:" prefix is accepted as the scanned target.
        host.deliver(JSONObject().put("type", "target").put("sessionCode", "LUDO42").put("participantId", "p-bob").toString())
        host.click("Éclairer")
        applied("scout")
        // The last applied action carries the delivered participant.
        assertEquals("p-bob", server.applied.last().getJSONObject("input").getString("target"))
    }

    @Test fun hostOpensTheLobbyAdmitsAndArchives() {
        val host = open(alice)
        host.click("Invitation"); host.see("Code LUDO42"); host.see("QR d'invitation")
        host.click("Ouvrir le salon"); host.see("Fermer le salon")
        host.click("Admettre Dave")
        // Admitting removes the button, and the name stays listed.
        until { !host.shows("Admettre Dave") }
        host.see("Dave")
        host.click("Terminer la partie")
        until { host.isFinishing }
        // Ending the game finishes the activity and clears the saved resume.
        assertNull(GameResume.read(app))
    }
}
