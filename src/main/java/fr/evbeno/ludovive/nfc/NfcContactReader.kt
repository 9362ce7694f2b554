package fr.evbeno.ludovive.nfc

import android.app.Activity
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep

/**
 * Reads the phone held against this one: reader mode selects [ContactCardService.AID] over IsoDep
 * and hands the card's text answer to the callbacks on the main thread. [transmit] sets what this
 * phone's own card service presents next.
 */
class NfcContactReader(private val activity: Activity) {
    private val adapter: NfcAdapter? = NfcAdapter.getDefaultAdapter(activity)
    @Volatile private var receiver: ((String) -> Unit)? = null
    @Volatile private var target: ((String) -> Unit)? = null

    /** True while reader mode is on. */
    var isEnabled = false
        private set

    fun start(onData: (String) -> Unit) {
        receiver = onData
        enable()
    }

    /** The same read as [start], for a target scan; both callbacks get each answer. */
    fun startTargetSelection(onData: (String) -> Unit) {
        target = onData
        enable()
    }

    /** Returns true when a target selection was running; the reader itself stays on. */
    fun stopTargetSelection(): Boolean {
        val running = target != null
        target = null
        return running
    }

    fun stop() {
        receiver = null
        target = null
        if (isEnabled) adapter?.disableReaderMode(activity)
        isEnabled = false
    }

    /** Stores [data] as what this phone presents next; reports in French when NFC is missing or off. */
    fun transmit(data: String, onError: (String) -> Unit) {
        when {
            adapter == null -> onError("Ce téléphone n'a pas de NFC.")
            !adapter.isEnabled -> onError("Le NFC est désactivé. Activez-le dans les réglages.")
            else -> activity.getSharedPreferences(ContactCardService.PREFERENCES, Activity.MODE_PRIVATE)
                .edit().putString(ContactCardService.TRANSMIT, data).apply()
        }
    }

    private fun enable() {
        if (isEnabled || adapter?.isEnabled != true) return
        val flags = NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_NFC_B or NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK
        adapter.enableReaderMode(activity, { tag -> read(tag) }, flags, null)
        isEnabled = true
    }

    // Runs on the NFC thread; a lost tag or an error status is dropped.
    private fun read(tag: Tag) {
        val isoDep = IsoDep.get(tag) ?: return
        val answer = runCatching { isoDep.use { it.connect(); it.transceive(ContactCardService.SELECT) } }.getOrNull() ?: return
        if (answer.size < 2 || !answer.copyOfRange(answer.size - 2, answer.size).contentEquals(ContactCardService.OK)) return
        val text = String(answer, 0, answer.size - 2, Charsets.UTF_8)
        activity.runOnUiThread {
            receiver?.invoke(text)
            target?.invoke(text)
        }
    }
}
