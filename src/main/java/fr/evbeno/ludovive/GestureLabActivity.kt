/*
 * Builds a single scrolling form for testing phone-to-phone gestures, starts the Nearby, BLE, NFC
 * and sensor sources, and sends the resulting gesture events to the server. onCreate creates the
 * transports and the views. startLocalTransports then wires the peer and gesture callbacks.
 * Buttons route two-phone gestures through sendContact, which runs a proximity-proof handshake,
 * and one-phone gestures through sendDirect. Every event goes into the outbox first and is marked
 * committed only after a 2xx reply, and flushOutbox retries whatever is still pending. Server URL,
 * session and token are read from the form at each send, so edits apply to the next action.
 */
package fr.evbeno.ludovive

import android.Manifest
import android.app.Activity
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import fr.evbeno.ludovive.connectivity.ServerEndpoint
import fr.evbeno.ludovive.connectivity.SharedPreferencesProximityOutbox
import fr.evbeno.ludovive.gesture.AndroidSensorGestureSource
import fr.evbeno.ludovive.gesture.CanonicalGestureEvent
import fr.evbeno.ludovive.gesture.ContactProofNormalizer
import fr.evbeno.ludovive.gesture.GestureEventSender
import fr.evbeno.ludovive.gesture.GestureNormalizer
import fr.evbeno.ludovive.nearby.BleProximityScanner
import fr.evbeno.ludovive.nearby.GoogleNearbyGestureTransport
import fr.evbeno.ludovive.nearby.ProximityProofClient
import fr.evbeno.ludovive.nfc.NfcContactReader

/** Test surface for local multi-phone transports and sensor gestures. */
class GestureLabActivity : Activity() {
    /**
     * These fields are all assigned in onCreate, and every click handler and callback assumes
     * onCreate has already run.
     */
    private lateinit var nearby: GoogleNearbyGestureTransport
    private lateinit var ble: BleProximityScanner
    private lateinit var nfc: NfcContactReader
    private lateinit var sensors: AndroidSensorGestureSource
    private lateinit var outbox: SharedPreferencesProximityOutbox
    private lateinit var settings: SharedPreferences
    private lateinit var baseUrlInput: EditText
    private lateinit var sessionCodeInput: EditText
    private lateinit var sourceDeviceInput: EditText
    private lateinit var targetDeviceInput: EditText
    private lateinit var targetParticipantInput: EditText
    private lateinit var resourceInput: EditText
    private lateinit var quantityInput: EditText
    private lateinit var deviceTokenInput: EditText
    private lateinit var status: TextView
    /**
     * Both normalizers build CanonicalGestureEvent values, and each button passes its own fixed
     * float as the last argument.
     */
    private val normalizer = GestureNormalizer()
    private val contactNormalizer = ContactProofNormalizer()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        nearby = GoogleNearbyGestureTransport(this)
        ble = BleProximityScanner(this)
        nfc = NfcContactReader(this)
        sensors = AndroidSensorGestureSource(this)
        outbox = SharedPreferencesProximityOutbox(this)
        // Holds the server URL under SERVER_URL_KEY, and baseUrl() rewrites it on every call.
        settings = getSharedPreferences(SETTINGS_PREFERENCES, MODE_PRIVATE)
        // Asks for the runtime permissions before any transport is started; the grant result is
        // not waited for here.
        requestNearbyPermissions()

        val form = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(36, 36, 36, 36)
        }
        form.addView(TextView(this).apply {
            text = "Ludovive"
            textSize = 32f
            gravity = Gravity.CENTER
        })
        form.addView(TextView(this).apply {
            text = "Connexion locale et gestes Android"
            textSize = 16f
            gravity = Gravity.CENTER
        })
        // Restores the last saved server, or the default server when none was ever saved.
        baseUrlInput = input("Serveur", ServerEndpoint.restored(settings.getString(SERVER_URL_KEY, null)))
        sessionCodeInput = input("Code session", "")
        sourceDeviceInput = input("DeviceId de ce telephone", "")
        deviceTokenInput = input("Jeton de cet appareil", "")
        targetDeviceInput = input("DeviceId du telephone proche", "")
        targetParticipantInput = input("Participant destinataire", "")
        resourceInput = input("Ressource a transferer", "money")
        quantityInput = input("Quantite", "1")
        // The order of this list is the order the fields appear on screen.
        listOf(
            label("Connexion"),
            baseUrlInput,
            sessionCodeInput,
            sourceDeviceInput,
            deviceTokenInput,
            targetDeviceInput,
            targetParticipantInput,
            resourceInput,
            quantityInput,
        ).forEach(form::addView)
        form.addView(button("Enregistrer ce serveur") { saveServerAddress() })
        form.addView(button("Activer Nearby, BLE, NFC et capteurs") { startLocalTransports() })

        form.addView(label("Contact et transaction"))
        // Two-phone gestures go through sendContact, which also requires the nearby phone's
        // DeviceId.
        form.addView(button("Toucher les telephones") {
            sendContact { session, source, target ->
                contactNormalizer.nearby(session, source, target, 0.98f)
            }
        })
        form.addView(button("Verser vers l'autre telephone") {
            sendContact { session, source, target ->
                normalizer.pourTowardPeer(session, source, target, 0.86f)
            }
        })
        form.addView(label("Gestes de table"))
        form.addView(button("Coup d'epee telephone") {
            sendContact { session, source, target -> normalizer.strikePeer(session, source, target, 0.84f) }
        })
        form.addView(button("Parer avec le telephone") {
            sendContact { session, source, target -> normalizer.parryPeer(session, source, target, 0.84f) }
        })
        form.addView(button("Poignee de main telephones") {
            sendContact { session, source, target -> normalizer.shakePhones(session, source, target, 0.82f) }
        })
        form.addView(button("Retourner face contre table") {
            // One-phone gestures need only the session and source, and they skip the proximity
            // proof.
            sendSolo { session, source -> normalizer.faceDown(session, source, 0.78f) }
        })
        form.addView(button("Deposer un bulletin") {
            sendSolo { session, source -> normalizer.ballotDrop(session, source, 0.76f) }
        })
        status = TextView(this).apply {
            text = "Renseignez les identifiants recus lors de la connexion a la table."
            textSize = 14f
            setTextColor(Color.rgb(60, 88, 99))
            setPadding(0, 20, 0, 0)
        }
        form.addView(status)
        setContentView(ScrollView(this).apply { addView(form) })
    }

    private fun startLocalTransports() {
        // A blank required field leaves its "requis" message in the status and aborts without
        // starting anything.
        val session = requiredText(sessionCodeInput, "Code session") ?: return
        val source = requiredText(sourceDeviceInput, "DeviceId") ?: return
        // Stores the source id in a separate preferences file from the server settings.
        getSharedPreferences("ludovive-device", MODE_PRIVATE).edit().putString("deviceId", source).apply()
        nearby.onPeersChanged { peers ->
            runOnUiThread {
                // Fills the target only when it is still blank, so a DeviceId typed by hand is
                // never replaced by a discovered peer.
                peers.firstOrNull()?.takeIf { targetDeviceInput.text.isBlank() }?.let {
                    targetDeviceInput.setText(it.deviceId)
                }
                status.text = "Nearby: ${peers.size} pair(s) connecte(s)"
            }
        }
        // This is the receiving half of the contact handshake: only events carrying a
        // proximityProofId are acted on, and the proof is confirmed on the server off the UI
        // thread. A failed confirm is swallowed by runCatching, so the event is then not marked
        // mirrored.
        nearby.onGestureReceived { event ->
            val proofId = event.payload["proximityProofId"] as? String ?: return@onGestureReceived
            Thread {
                runCatching { proofClient().confirm(proofId) }
                    .onSuccess { outbox.markMirrored(event.eventId, event.sourceDeviceId) }
            }.start()
        }
        // Advertising announces this device under the session, while discovery filters by session
        // only.
        nearby.startAdvertising(session, source)
        nearby.startDiscovery(session)
        ble.start(source) { peer ->
            runOnUiThread {
                if (targetDeviceInput.text.isBlank()) targetDeviceInput.setText(peer.deviceId)
                // A peer without an RSSI value is shown as 0 dBm.
                status.text = "BLE ${peer.rssiDbm ?: 0} dBm: ${peer.deviceId}"
            }
        }
        // Unlike the Nearby and BLE callbacks, an NFC contact always overwrites the target field
        // and also retargets the sensors.
        nfc.start { peer ->
            targetDeviceInput.setText(peer)
            sensors.setTargetDevice(peer)
            status.text = "Contact NFC avec $peer"
        }
        // The sensors get the target as it stands now; a blank field becomes null, and later edits
        // reach them only through the NFC callback.
        sensors.setTargetDevice(targetDeviceInput.text.toString().trim().ifBlank { null })
        sensors.start(session, source) { event -> sendDirect(withTransactionPayload(event)) }
        flushOutbox()
    }

    /**
     * Each step inside the thread must succeed before the next one runs, and any exception ends
     * the run in the failure branch. That failure still leaves the event in the outbox, because it
     * is enqueued right after the proof id is obtained.
     */
    private fun sendContact(factory: (String, String, String) -> CanonicalGestureEvent) {
        val session = requiredText(sessionCodeInput, "Code session") ?: return
        val source = requiredText(sourceDeviceInput, "DeviceId") ?: return
        val target = requiredText(targetDeviceInput, "Telephone cible") ?: return
        val event = withTransactionPayload(factory(session, source, target))
        status.text = "Confirmation du contact par $target..."
        Thread {
            val result = runCatching {
                // The offer returns a proof id that the target phone later confirms through its
                // onGestureReceived handler.
                val proofId = proofClient().offer(target)
                // The proof id travels inside the payload, so the receiving phone can find it
                // under "proximityProofId".
                val proofEvent = event.copy(payload = event.payload + ("proximityProofId" to proofId))
                outbox.enqueue(proofEvent)
                nearby.sendGesture(target, proofEvent)
                outbox.markMirrored(proofEvent.eventId, target)
                // Waits for the other phone's confirmation; a false result throws
                // IllegalStateException with this message, and the status shows "Transaction
                // gardee localement".
                check(proofClient().awaitConfirmation(proofId)) { "Le second telephone n'a pas confirme le contact" }
                val statusCode = GestureEventSender(baseUrl(), deviceToken()).send(proofEvent)
                // Only a 2xx reply commits the event. For example, a 409 throws "HTTP 409", and
                // the event stays pending for flushOutbox.
                check(statusCode in 200..299) { "HTTP $statusCode" }
                outbox.markCommitted(proofEvent.eventId)
                statusCode
            }
            runOnUiThread {
                status.text = result.fold(
                    { "Transaction validee (HTTP $it)" },
                    { "Transaction gardee localement: ${it.message}" },
                )
            }
        }.start()
    }

    private fun sendSolo(factory: (String, String) -> CanonicalGestureEvent) {
        val session = requiredText(sessionCodeInput, "Code session") ?: return
        val source = requiredText(sourceDeviceInput, "DeviceId") ?: return
        sendDirect(factory(session, source))
    }

    /**
     * The event is enqueued on the calling thread before any network work, so it survives a failed
     * send. A reply outside 200..299 is still shown through the success branch as "Serveur HTTP
     * <code>", but it is not committed.
     */
    private fun sendDirect(event: CanonicalGestureEvent) {
        outbox.enqueue(event)
        Thread {
            val result = runCatching { GestureEventSender(baseUrl(), deviceToken()).send(event) }
            result.getOrNull()?.takeIf { it in 200..299 }?.let { outbox.markCommitted(event.eventId) }
            runOnUiThread {
                status.text = result.fold(
                    { "Serveur HTTP $it pour ${event.gesture}" },
                    { "Hors ligne, action conservee: ${it.message}" },
                )
            }
        }.start()
    }

    /**
     * Sends pending events one after another on a single thread. An event that fails or gets a
     * non-2xx reply stays pending for the next call, and startLocalTransports is the only caller.
     */
    private fun flushOutbox() {
        Thread {
            outbox.pending().forEach { pending ->
                val result = runCatching {
                    GestureEventSender(baseUrl(), deviceToken()).send(pending.event)
                }
                result.getOrNull()?.takeIf { it in 200..299 }?.let { outbox.markCommitted(pending.event.eventId) }
            }
        }.start()
    }

    /**
     * Adds the transfer only when participant, resource and a positive integer quantity are all
     * present. For example, "p2", "money" and "3" add toParticipantId=p2 and resources={money=3},
     * while a quantity of "0" or "abc" returns the event unchanged.
     */
    private fun withTransactionPayload(event: CanonicalGestureEvent): CanonicalGestureEvent {
        val participant = targetParticipantInput.text.toString().trim()
        val resource = resourceInput.text.toString().trim()
        val quantity = quantityInput.text.toString().toIntOrNull()
        return if (participant.isBlank() || resource.isBlank() || quantity == null || quantity <= 0) {
            event
        } else {
            event.copy(payload = event.payload + mapOf(
                "toParticipantId" to participant,
                "resources" to mapOf(resource to quantity),
            ))
        }
    }

    /**
     * Built anew from the current fields on each call; a blank token makes deviceToken() throw
     * before the client exists.
     */
    private fun proofClient(): ProximityProofClient = ProximityProofClient(
        baseUrl(),
        sessionCodeInput.text.toString().trim(),
        deviceToken(),
    )

    /**
     * Every call also saves the normalized URL, so each send records the last server actually
     * used. Any exception from normalize reaches the caller, which is why saveServerAddress wraps
     * it in runCatching.
     */
    private fun baseUrl(): String {
        return ServerEndpoint.normalize(baseUrlInput.text.toString()).also {
            settings.edit().putString(SERVER_URL_KEY, it).apply()
        }
    }

    private fun saveServerAddress() {
        runCatching { baseUrl() }.onSuccess {
            baseUrlInput.setText(it)
            status.text = "Serveur enregistre: $it"
        }.onFailure {
            status.text = it.message ?: "Adresse du serveur invalide"
        }
    }

    /**
     * Throws IllegalStateException when the token is blank; inside the worker threads this becomes
     * a failure result rather than a crash.
     */
    private fun deviceToken(): String =
        requiredText(deviceTokenInput, "Jeton appareil") ?: error("Jeton appareil requis")

    /**
     * Chooses permissions by SDK level. API 31 and 32 fall in both of the first two blocks, so
     * they ask for the Bluetooth permissions and fine location. Only permissions not already
     * granted are requested, and nothing is requested when all are granted.
     */
    private fun requestNearbyPermissions() {
        val permissions = buildList {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                add(Manifest.permission.BLUETOOTH_SCAN)
                add(Manifest.permission.BLUETOOTH_CONNECT)
                add(Manifest.permission.BLUETOOTH_ADVERTISE)
            }
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
                add(Manifest.permission.ACCESS_FINE_LOCATION)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                add(Manifest.permission.NEARBY_WIFI_DEVICES)
            }
        }.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (permissions.isNotEmpty()) requestPermissions(permissions.toTypedArray(), 41)
    }

    private fun label(text: String) = TextView(this).apply {
        this.text = text
        textSize = 18f
        setTextColor(Color.rgb(108, 45, 45))
        setPadding(0, 24, 0, 8)
    }

    /**
     * Builds a full-width single-line field with a hint and an initial value.
     */
    private fun input(hint: String, value: String) = EditText(this).apply {
        this.hint = hint
        setText(value)
        isSingleLine = true
        layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        )
    }

    private fun button(text: String, action: () -> Unit) = Button(this).apply {
        this.text = text
        isAllCaps = false
        setOnClickListener { action() }
    }

    /**
     * Returns the trimmed text, or null after writing "<name> requis" into the status, so callers
     * can simply return on null.
     */
    private fun requiredText(field: EditText, name: String): String? {
        val value = field.text.toString().trim()
        return value.ifBlank {
            status.text = "$name requis"
            null
        }
    }

    /**
     * Each stop is wrapped on its own so that one failing stop neither skips the others nor
     * prevents super.onDestroy.
     */
    override fun onDestroy() {
        runCatching { nearby.stop() }
        runCatching { ble.stop() }
        runCatching { nfc.stop() }
        runCatching { sensors.stop() }
        super.onDestroy()
    }

    /**
     * Preference file and key for the saved server URL, shared by onCreate and baseUrl().
     */
    companion object {
        private const val SETTINGS_PREFERENCES = "ludovive-settings"
        private const val SERVER_URL_KEY = "server-base-url"
    }
}
