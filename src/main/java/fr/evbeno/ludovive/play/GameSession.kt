/*
 * Holds one game's screen state in a StateFlow, restores it from local storage when built, and
 * polls the server with a 1.8-second pause between refreshes while started. User actions such as
 * commands, proximity contacts and host controls are first written to storage as pending data, and
 * refresh then delivers them. refresh commits the pending command, reloads the snapshot, creates
 * proximity offers, and fetches identity and urn data once per context. The inFlight flag makes
 * overlapping refreshes return at once. A 401 or 403 clears storage and sets authExpired, which
 * ends the polling loop.
 */
package fr.evbeno.ludovive.play

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

/**
 * When not supplied, the vault and the API client are built from access, and the vault uses
 * access.key.
 */
class GameSession(
    application: Application,
    val access: GameAccess,
    private val vault: GameStorage = GameVault(application, access.key),
    private val api: GameRemote = GameApi(access),
) : AndroidViewModel(application) {
    /**
     * Storage is read once, at construction. The keys snapshot, pending and contact are the same
     * ones save writes.
     */
    private val cache = vault.read()
    private var pending: JSONObject? = cache.optJSONObject("pending")
    private var contact: JSONObject? = cache.optJSONObject("contact")
    /**
     * If the stored snapshot is not a valid GameSnapshot, runCatching turns it into a null model
     * instead of throwing. The reconnecting message stays until the first refresh.
     */
    private val mutable = MutableStateFlow(
        GameScreenState(
            model = cache.optJSONObject("snapshot")?.runCatching(::GameSnapshot)?.getOrNull(),
            pending = pending != null,
            message = "Reconnexion…",
            contact = contact,
        )
    )
    val state: StateFlow<GameScreenState> = mutable.asStateFlow()
    private var loop: Job? = null
    /**
     * viewModelScope runs on the main dispatcher, so this plain flag is enough. While one refresh
     * is suspended, other launched refreshes return without doing any work.
     */
    private var inFlight = false
    /**
     * urnContext and identityContext remember the context that was last fetched, so each request
     * runs once per context.
     */
    private var urnContext: String? = null
    private var identityContext: String? = null
    /**
     * Time in milliseconds of the last lobby re-offer, used for the 15-second throttle in refresh.
     */
    private var lastLobbyOffer = 0L

    fun start() {
        // Calling start while the loop is running does nothing, so it can be called more than
        // once.
        if (loop?.isActive == true) return
        loop = viewModelScope.launch {
            // refresh can set authExpired, and then the loop exits after its current delay.
            while (isActive && !mutable.value.authExpired) {
                refresh()
                delay(1_800)
            }
        }
    }

    fun stop() {
        loop?.cancel(); loop = null
    }

    /**
     * Writes all three parts together, using the current model by default. Exceptions from the
     * vault reach the caller, and send and prepareContact roll back on them.
     */
    private fun save(model: GameSnapshot? = mutable.value.model) = vault.write(JSONObject().apply {
        model?.let { put("snapshot", it.json) }
        pending?.let { put("pending", it) }
        contact?.let { put("contact", it) }
    })

    fun send(
        action: String,
        input: JSONObject,
        proof: JSONObject? = null,
        expectedContext: String? = null,
        contactId: String? = null,
    ) {
        val model = mutable.value.model ?: return
        // Only one command can be pending at a time, and a new one needs a connected state.
        if (pending != null || !mutable.value.connected) return
        // Stops a choice made in an earlier phase from being sent against the new context.
        if (expectedContext != null && expectedContext != model.context) {
            note("La phase a changé. Refaites votre choix.")
            return
        }
        val available = model.actions.firstOrNull { it.id == action }
        // An action is accepted if it is listed or if it matches the reveal's acknowledgeAction.
        // An acknowledgement skips validation because available is null.
        if (available == null && model.reveal?.optString("acknowledgeAction") != action) return
        if (available != null && !available.validate(input)) {
            note("Choix incomplet")
            return
        }
        // The proximity proof id goes into the command, so refresh can clear the contact once the
        // command is committed.
        pending = model.command(action, input, proof).also {
            contactId?.let { id -> it.put("proximityProofId", id) }
        }
        // The command is saved before the UI shows it as pending, so it survives a restart. If the
        // save fails, it is dropped so nothing is sent that was not stored.
        try {
            save()
        } catch (_: Exception) {
            pending = null
            note("Stockage indisponible : action non envoyée")
            return
        }
        mutable.value = mutable.value.copy(pending = true, message = "Transmission…")
        // If a refresh is already running, this one returns at once, and the polling loop sends
        // the command on its next pass.
        viewModelScope.launch { refresh() }
    }

    fun note(message: String) {
        mutable.value = mutable.value.copy(message = message)
    }

    fun prepareContact(action: GameAction, input: JSONObject, epoch: String) {
        val model = mutable.value.model ?: return
        // Needs a matching epoch, no existing contact, valid input, and an interaction that names
        // a targetInput field.
        if (!mutable.value.connected || model.context != epoch || contact != null || !action.validate(input)) return
        val targetName = action.interaction?.optString("targetInput") ?: return
        val target = input.optString(targetName)
        // The input is copied through toString, so later edits by the caller do not change the
        // request. createdAt drives the 2-minute expiry in refresh.
        contact = JSONObject()
            .put("requestId", UUID.randomUUID().toString())
            .put("context", epoch)
            .put("actionId", action.id)
            .put("input", JSONObject(input.toString()))
            .put("targetParticipantId", target)
            .put("createdAt", System.currentTimeMillis())
        try {
            save()
        } catch (_: Exception) {
            contact = null
            note("Stockage indisponible : rencontre non envoyée")
            return
        }
        mutable.value = mutable.value.copy(contact = contact, message = "Préparation de la rencontre…")
        viewModelScope.launch { refresh() }
    }

    fun cancelContact() {
        val proof = contact?.optString("proofId")
        contact = null
        save()
        mutable.value = mutable.value.copy(contact = null)
        // The server is told to reject only if an offer was already created, which is when proofId
        // was set.
        if (!proof.isNullOrBlank()) controlParticipant("/proximity/$proof/reject", JSONObject())
    }

    @Throws(JSONException::class)
    fun confirmContact(id: String, value: String) {
        // The id must be 36 characters of lowercase hex and hyphens, and the code must be exactly
        // six digits. Anything else is ignored without a message.
        if (!id.matches(Regex("[a-f0-9-]{36}")) || !value.matches(Regex("[0-9]{6}"))) return
        controlParticipant("/proximity/$id/confirm", JSONObject().put("code", value))
    }

    fun rejectContact(id: String) {
        if (!id.matches(Regex("[a-f0-9-]{36}"))) return
        controlParticipant("/proximity/$id/reject", JSONObject())
    }

    private fun controlParticipant(path: String, body: JSONObject) {
        if (!mutable.value.connected) return
        viewModelScope.launch {
            try {
                api.request(path, body)
                // The success message is chosen from the path suffix. Cancellation is rethrown so
                // that leaving the scope is not shown as a failed confirmation.
                note(if (path.endsWith("/reject")) "Rencontre annulée" else "Rencontre confirmée")
                refresh()
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                note("Rencontre non confirmée. Réessayez.")
            }
        }
    }

    fun invitation() {
        viewModelScope.launch {
            runCatching { api.request("/invitation") }.onSuccess {
                mutable.value = mutable.value.copy(invitation = it)
            }.onFailure {
                // If the request fails, the message falls back to the access code, so it can still
                // be shared.
                note("Invitation indisponible. Code : ${access.code}")
            }
        }
    }

    fun lobby(enabled: Boolean) = control("/lobby", JSONObject().put("enabled", enabled))

    fun archive(done: (Boolean) -> Unit) {
        // Only a connected host can archive. done is called with false on every path that does not
        // finish the archive.
        if (mutable.value.connected && mutable.value.model?.host == true) {
            viewModelScope.launch {
                try {
                    api.request("/archive", JSONObject())
                    // Local storage is cleared only after the server accepts the archive.
                    vault.clear()
                    mutable.value = mutable.value.copy(message = "Partie terminée")
                    done(true)
                } catch (_: Exception) {
                    note("Impossible de terminer la partie. Vérifiez la connexion.")
                    done(false)
                }
            }
            return
        }
        done(false)
    }

    fun admit(id: String, accept: Boolean) {
        // The id must be 1 to 80 letters, digits or hyphens, so it is safe to put in the path.
        if (id.matches(Regex("[a-zA-Z0-9-]{1,80}"))) {
            control("/admissions/$id", JSONObject().put("accept", accept))
        }
    }

    private fun control(path: String, body: JSONObject) {
        // Host-only controls are dropped without a message when disconnected or not the host.
        if (!mutable.value.connected || mutable.value.model?.host != true) return
        viewModelScope.launch {
            try {
                api.request(path, body)
                refresh()
            } catch (_: Exception) {
                note("Impossible de confirmer. Vérifiez la connexion.")
            }
        }
    }

    private suspend fun refresh() {
        if (inFlight) return
        inFlight = true
        try {
            var sendMessage: String? = null
            // Holds the snapshot returned by a committed command. It is null when there was no
            // pending command or when the command was refused.
            val committed = pending?.let { command ->
                try {
                    GameSnapshot(api.request("/kit/actions", command)).also {
                        pending = null
                        if (command.has("proximityProofId")) contact = null
                        save(it)
                        mutable.value = mutable.value.copy(
                            model = it,
                            connected = true,
                            pending = false,
                            message = "Action validée",
                            receipt = mutable.value.receipt + 1,
                            contact = contact,
                        )
                        sendMessage = "Action validée"
                    }
                } catch (error: GameHttpException) {
                    // Auth errors, 408, 429 and 5xx are rethrown, which keeps pending for a retry.
                    // Any other status drops the command. For example, 409 clears pending and
                    // shows the server's message, while 503 reaches the outer catch and marks the
                    // session disconnected.
                    if (error.status !in listOf(401, 403, 408, 429) && error.status < 500) {
                        pending = null
                        save()
                        val refusal = error.message ?: "Action refusée"
                        sendMessage = refusal
                        mutable.value = mutable.value.copy(pending = false, message = refusal)
                        null
                    } else throw error
                }
            }
            // A committed command already returned a fresh snapshot, so /kit is fetched only when
            // there was none.
            val model = committed ?: GameSnapshot(api.request("/kit"))
            // This compares against the model from before the update below, so it is true on the
            // first load after a phase change.
            val contextChanged = model.context != mutable.value.model?.context
            contact?.let {
                // A contact is dropped if its context differs from the snapshot or if it was
                // created more than 120 000 ms ago. For example, a request created 121 000 ms
                // earlier is discarded.
                if (it.optString("context") != model.context || System.currentTimeMillis() - it.optLong("createdAt") > 120_000L) {
                    contact = null
                }
            }
            // A send result takes priority. Otherwise the message becomes "Connecté" after a
            // reconnection or a phase change, and the current message is kept in all other cases.
            val status = sendMessage ?: if (!mutable.value.connected || contextChanged) "Connecté" else mutable.value.message
            mutable.value = mutable.value.copy(
                model = model,
                connected = true,
                pending = pending != null,
                message = status,
                contact = contact,
                urn = if (contextChanged) null else mutable.value.urn,
            )
            save(model)
            contact?.let { request ->
                if (!request.has("proofId")) {
                    try {
                        // The offer is sent once, with a copy of the request that leaves out
                        // createdAt.
                        val created = api.request("/proximity/offers", JSONObject(request.toString()).apply { remove("createdAt") })
                        val proof = created.getJSONObject("proof").getString("id")
                        // Identity comparison matters because cancelContact or prepareContact may
                        // have replaced the contact while this request was suspended.
                        if (contact === request) {
                            contact = JSONObject(request.toString())
                                .put("proofId", proof)
                                .put("qrImage", created.optString("qrImage"))
                            save(model)
                            mutable.value = mutable.value.copy(contact = contact, message = "Attendez votre partenaire")
                        } else {
                            // The request was replaced meanwhile, so the new offer is withdrawn
                            api.request("/proximity/$proof/reject", JSONObject())
                        }
                    } catch (error: GameHttpException) {
                        // A 400, 409 or 410 means the offer was refused, so the contact is
                        // dropped. Other errors go to the outer handler.
                        if (error.status !in listOf(400, 409, 410)) throw error
                        if (contact === request) {
                            contact = null
                            save(model)
                            mutable.value = mutable.value.copy(
                                contact = null,
                                message = error.message ?: "Rencontre refusée",
                            )
                        }
                    }
                }
            }
            // Identity is fetched once per context, and only when there is a participant and
            // partnerPresence is 1.
            if (
                model.participant.isNotBlank() &&
                identityContext != model.context &&
                model.json.optJSONObject("clientCapabilities")?.optInt("partnerPresence") == 1
            ) {
                try {
                    val identity = api.request("/partners/identity")
                    mutable.value = mutable.value.copy(identity = identity.optJSONObject("identity"))
                    identityContext = model.context
                } catch (error: GameHttpException) {
                    // 403 and 404 count as final for this context, so the request is not repeated.
                    if (error.status in listOf(403, 404)) identityContext = model.context else throw error
                }
            }
            // While the lobby is enabled and joining is open, the host re-sends the lobby offer at
            // most once every 15 000 ms.
            if (
                model.host &&
                model.json.optJSONObject("control")?.optJSONObject("lobby")?.optBoolean("enabled") == true &&
                model.json.optBoolean("canJoin") &&
                System.currentTimeMillis() - lastLobbyOffer > 15_000
            ) {
                api.request("/lobby", JSONObject().put("enabled", true))
                lastLobbyOffer = System.currentTimeMillis()
            }
            if (model.host && urnContext != model.context) {
                try {
                    val urn = api.request("/urn")
                    mutable.value = mutable.value.copy(urn = urn)
                    urnContext = model.context
                } catch (error: GameHttpException) {
                    // A 409 marks this context as done, with no urn. Other HTTP errors are
                    // swallowed here and leave urnContext unchanged, so the next pass tries again.
                    if (error.status == 409) {
                        urnContext = model.context
                        mutable.value = mutable.value.copy(urn = null)
                    }
                }
            }
        } catch (error: GameHttpException) {
            if (error.status == 401 || error.status == 403) {
                // An expired login wipes pending work, the contact and storage, and the state is
                // replaced with one where authExpired is true.
                pending = null; contact = null; vault.clear()
                mutable.value = GameScreenState(authExpired = true, message = "Reconnectez votre compte")
            } else {
                // The last model is kept and the session is only marked disconnected, so the
                // screen stays usable offline.
                mutable.value = mutable.value.copy(
                    connected = false,
                    message = error.message ?: "Serveur indisponible",
                )
            }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // The message tells the user whether an unsent command is still waiting.
            mutable.value = mutable.value.copy(
                connected = false,
                message = if (pending != null) "Action en attente, pas encore validée" else "Hors connexion · reprise automatique",
            )
        } finally {
            // The flag is cleared on every exit, including cancellation, so later refreshes are
            // not blocked.
            inFlight = false
        }
    }
}
