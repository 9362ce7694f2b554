/*
 * Runs a partner-discovery session and publishes its status through one StateFlow. While the
 * session is open, a coroutine polls the presence endpoint every two seconds. Each poll filters
 * the returned peers, renews a lease deadline and starts the radio under the alias the server
 * issues. Radio readings are buffered and ranked into candidates, and scanned codes are matched
 * against the current peers. A generation counter ties each coroutine and callback to the open
 * call that started it. Pause and close bump that counter and reset the radio, samples and lease;
 * pause keeps the rest of the state, which resume relies on.
 */
package fr.evbeno.ludovive.play

import android.os.SystemClock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.CancellationException

/**
 * The default clock is elapsedRealtime, which is monotonic, so lease and sample ages do not jump
 * when the wall clock changes.
 */
class PartnerSession(
    private val scope: CoroutineScope,
    private val api: GameRemote,
    private val radio: PartnerRadio,
    private val code: String,
    private val now: () -> Long = { SystemClock.elapsedRealtime() },
) {
    private val mutable = MutableStateFlow(PartnerState())
    val state: StateFlow<PartnerState> = mutable.asStateFlow()
    private var job: Job? = null
    private var context = ""
    private var allowed: Set<String>? = null
    private var radioAlias = ""
    private val samples = ArrayDeque<RadioSample>()
    // Lease deadline on the now() clock; 0 means no lease, so identify fails and radio samples are
    // dropped.
    private var expires = 0L

    // Bumped on every stop so that late results of an earlier session are ignored.
    private var generation = 0

    fun note(message: String) {
        mutable.value = mutable.value.copy(message = message)
    }

    fun open(epoch: String, eligible: Set<String>? = null) {
        close()
        context = epoch
        allowed = eligible
        // Captured after close() has bumped the counter, so only this session's work matches it.
        val ticket = generation
        mutable.value = PartnerState(active = true, message = "Présentez les téléphones")
        job = scope.launch {
            while (isActive && ticket == generation) {
                try {
                    val response = api.request(
                        "/partners/presence",
                        JSONObject().put("active", true).put("context", epoch)
                            .put("capabilities", JSONArray(radio.capabilities()))
                    )
                    // The request suspends, and a pause or close during it makes this response
                    // stale.
                    if (ticket != generation) return@launch
                    val identity = response.getJSONObject("identity")
                    val peers = response.optJSONArray("peers").objects()
                        .map(PartnerSelection::parsePeer)
                        .filter { eligible?.contains(it.id) != false }
                    // Clamped lease: 30000 gives 12000, and a negative value gives 0, which makes
                    // the lease expire at once.
                    expires = now() + response.getLong("leaseMillis").coerceIn(0, 12_000)
                    mutable.value = mutable.value.copy(
                        identity = identity,
                        peers = peers,
                        qr = response.optString("qrImage"),
                        verified = mutable.value.verified?.takeIf { old -> peers.any { it.alias == old.alias } }
                    )
                    val alias = identity.getString("alias")
                    // After any stop radioAlias is empty, so the next successful poll restarts the
                    // radio.
                    if (alias != radioAlias) {
                        radioAlias = alias
                        radio.start(
                            alias,
                            { peerAlias, strength ->
                                scope.launch {
                                    // Callbacks may arrive after a stop or after the lease ends;
                                    // those readings are discarded.
                                    if (ticket != generation || now() >= expires) return@launch
                                    samples.addLast(RadioSample(peerAlias, strength, now()))
                                    // Keeps only the 200 newest readings.
                                    while (samples.size > 200) samples.removeFirst()
                                    rank()
                                }
                            },
                            { error ->
                                scope.launch {
                                    if (ticket == generation) mutable.value = mutable.value.copy(message = error)
                                }
                            }
                        )
                    }
                    // Reranks even without new readings, so aged samples drop out and new peers
                    // appear.
                    rank()
                } catch (cause: CancellationException) {
                    throw cause
                } catch (e: Exception) {
                    // On failure the state is replaced but stays active, so the loop retries after
                    // the delay.
                    if (ticket != generation) return@launch
                    radio.stop()
                    radioAlias = ""
                    samples.clear()
                    expires = 0
                    mutable.value = PartnerState(
                        active = true,
                        message = "Rencontre indisponible · réessayez ou utilisez le contact de l'action"
                    )
                }
                delay(2_000)
            }
        }
    }

    private fun rank() {
        // Samples are appended in time order, so pruning from the front works. A sample at 10000
        // is removed at now 13500, since 3500 > 3000.
        while (samples.isNotEmpty() && now() - samples.first().at > 3_000) samples.removeFirst()
        mutable.value =
            mutable.value.copy(candidates = PartnerSelection.rank(mutable.value.peers, samples.toList(), now()))
    }

    fun identify(raw: String): Partner? {
        // Returns null without touching the state when the session is inactive or the lease has
        // expired.
        if (!mutable.value.active || now() >= expires) return null
        val partner = PartnerSelection.explicitTarget(raw, code, mutable.value.peers)
        mutable.value = mutable.value.copy(
            verified = partner,
            message = partner?.let { "${it.name} · identifié" }
                ?: "Signature absente, ancienne ou hors de ce choix"
        )
        return partner
    }

    // Renews the peers and the lease before matching, so a scan made after the lease ran out can
    // still succeed; selected runs only on a match.
    fun identifyFresh(raw: String, selected: (Partner) -> Unit) {
        val ticket = generation
        if (!mutable.value.active) return
        scope.launch {
            try {
                val response = api.request(
                    "/partners/presence",
                    JSONObject().put("active", true).put("context", context)
                        .put("capabilities", JSONArray(radio.capabilities()))
                )
                if (ticket != generation) return@launch
                expires = now() + response.getLong("leaseMillis").coerceIn(0, 12_000)
                mutable.value = mutable.value.copy(
                    peers = response.optJSONArray("peers").objects()
                        .map(PartnerSelection::parsePeer)
                        .filter { allowed?.contains(it.id) != false }
                )
                identify(raw)?.let(selected)
            } catch (cause: CancellationException) {
                throw cause
            } catch (e: Exception) {
                if (ticket == generation) {
                    mutable.value = mutable.value.copy(message = "Signature non vérifiée · réessayez")
                }
            }
        }
    }

    // Unlike close, pause keeps active, peers, identity and message, so resume can restart with
    // the same context.
    fun pause() {
        generation++
        job?.cancel()
        job = null
        radio.stop()
        radioAlias = ""
        samples.clear()
        expires = 0
        mutable.value = mutable.value.copy(candidates = PartnerCandidates(), verified = null)
    }

    fun resume() {
        // Goes through open, which closes first and then restarts polling with the saved epoch and
        // eligible set.
        if (mutable.value.active) open(context, allowed)
    }

    fun close() {
        generation++
        job?.cancel()
        job = null
        radio.stop()
        radioAlias = ""
        samples.clear()
        expires = 0
        mutable.value = PartnerState()
    }

    fun phaseChanged(epoch: String, connected: Boolean) {
        // Ends an active session when the connection drops or the epoch it was opened for changes.
        if (mutable.value.active && (!connected || context != epoch)) close()
    }
}
