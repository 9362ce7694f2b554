/*
 * Tests GameSession and its storage, with AndroidKeyStoreStandIn installed before each test. It
 * covers GameResume saving, and an action queued while offline that is delivered after a restart
 * on the same access. A scripted GameRemote exercises refusals, contact preparation, urn requests
 * and token expiry. The script records every request suffix and throws GameHttpException for
 * suffixes given a status. Each step sets a status and then advances the main looper so polling
 * runs.
 */
package fr.evbeno.ludovive.play

import fr.evbeno.ludovive.await
import fr.evbeno.ludovive.stubs.AndroidKeyStoreStandIn
import fr.evbeno.ludovive.stubs.GameServerStandIn
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class GameSessionTest {
    private val app = RuntimeEnvironment.getApplication()
    private val bob = "bob-token-00000000000001"

    @Before
    fun keystore() = AndroidKeyStoreStandIn.install()

    @Test
    fun resumeIsSavedReadAndCleared() {
        val access = GameAccess("http://127.0.0.1:8080", "LUDO42", bob)
        GameResume.save(app, access)
        assertEquals(access, GameResume.read(app))
        GameResume.clear(app)
        assertNull(GameResume.read(app))
    }

    @Test
    fun pendingActionSurvivesRestart() {
        // The second server lets the restarted session reach an answering server on another port.
        val server = GameServerStandIn.start()
        val later = GameServerStandIn.start()
        val access = GameAccess(server.endpoint, "LUDO42", bob)
        val first = GameSession(app, access).apply { start() }
        // Identity appears once the first successful exchange has finished.
        await { first.state.value.identity != null }
        server.stop()
        // Sent while the server is down, the action stays queued until the session reports
        // offline.
        first.send("vote", JSONObject().put("choice", "yes"))
        await { !first.state.value.connected }
        first.stop()
        // Same access, so the same vault; the server answers again (on another port).
        val second = GameSession(app, access, api = GameApi(access.copy(endpoint = later.endpoint)))
        // Before start, state is already restored from the vault: context "1" and the pending
        // action.
        assertEquals("1", second.state.value.model?.context)
        assertTrue(second.state.value.pending)
        second.start()
        await { second.state.value.identity != null }
        assertFalse(second.state.value.pending)
        assertEquals("Action validée", second.state.value.message)
        // The queued action is applied exactly once by the new server.
        assertEquals("vote", later.applied.single().getString("action"))
        second.stop()
        later.stop()
    }

    @Test
    fun refusalsContactsUrnAndExpiry() {
        // Mutable, so the test can change what /kit returns between polls.
        var context = "1"
        val status = HashMap<String, Int>()
        val calls = ArrayList<String>()
        val remote = object : GameRemote {
            override suspend fun request(suffix: String, body: JSONObject?): JSONObject {
                calls += suffix
                status[suffix]?.let { throw GameHttpException(it, "Refus $it") }
                // Both /kit and /kit/actions return this model. "gift" needs contact proximity,
                // with "to" as its target input.
                return when (suffix) {
                    "/kit", "/kit/actions" -> JSONObject().put("context", context).put("host", true).put("actions", JSONArray()
                        .put(JSONObject("{id:vote,inputs:[{id:choice,options:[{id:yes}]}]}"))
                        .put(JSONObject("{id:gift,inputs:[{id:to,options:[{id:p-carol}]}],interaction:{proximity:contact,targetInput:to}}")))
                    "/proximity/offers" -> JSONObject().put("proof", JSONObject().put("id", "proof-1"))
                    else -> JSONObject()
                }
            }
        }
        val vault = GameVault(app, "rules")
        val game = GameSession(app, GameAccess("http://127.0.0.1:8080", "LUDO42", bob), vault, remote)
        val state = { game.state.value }
        // Each poll advances the main looper by 1.8 s of virtual time.
        val poll = { ShadowLooper.idleMainLooper(1_800, TimeUnit.MILLISECONDS) }
        status["/urn"] = 409
        game.start()
        poll()
        // A 409 on /urn at start leads to one request only within that time.
        assertEquals(1, calls.count { it == "/urn" })

        // A final refusal drops the action and shows the server's word; a 5xx keeps it for the next poll.
        status["/kit/actions"] = 422
        game.send("vote", JSONObject().put("choice", "yes"))
        assertFalse(state().pending)
        assertEquals("Refus 422", state().message)
        status["/kit/actions"] = 503
        game.send("vote", JSONObject().put("choice", "yes"))
        assertTrue(state().pending)
        status.remove("/kit/actions")
        // The 503 left the action queued, so the next poll sends it again.
        poll()
        assertFalse(state().pending)
        assertEquals("Action validée", state().message)

        // A contact lapses when the context changes; the urn is asked again for the new context.
        val gift = state().model!!.actions[1]
        // prepareContact requests /proximity/offers and keeps the returned proof id as the
        // contact.
        game.prepareContact(gift, JSONObject().put("to", "p-carol"), state().model!!.context)
        assertEquals("proof-1", state().contact?.getString("proofId"))
        // The new context is seen on the next /kit poll.
        context = "4"
        poll()
        assertNull(state().contact)
        assertEquals(2, calls.count { it == "/urn" })

        // 401 wipes the vault and ends polling.
        assertTrue(vault.read().has("snapshot"))
        status["/kit"] = 401
        poll()
        assertTrue(state().authExpired)
        assertEquals(0, vault.read().length())
        val made = calls.size
        // Ten more seconds of looper time bring no further calls.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS)
        assertEquals(made, calls.size)
    }
}
