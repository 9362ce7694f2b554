/*
 * Exercises NFC contact exchange inside Robolectric with the reader and the card in one process.
 * PeerIsoDep answers every IsoDep transceive with a freshly set-up ContactCardService, so touching
 * a tag reads whatever this app currently presents. Most tests drive MainActivity through
 * PageDriver. They post nfcTransmit, nfcReceive or nfcTarget messages, touch the phone, then
 * inspect the last message posted back to the page. One test queries the card service directly
 * against the "ludovive-device" preferences.
 */
package fr.evbeno.ludovive.nfc

import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.os.Bundle
import android.os.Looper
import fr.evbeno.ludovive.PageDriver
import fr.evbeno.ludovive.connectivity.ServerEndpoint
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowIsoDep
import org.robolectric.shadows.ShadowLooper

/** The other phone's radio: what the reader sends over IsoDep reaches that phone's ContactCardService. */
@Implements(IsoDep::class)
class PeerIsoDep : ShadowIsoDep() {
    /**
     * A new service is set up on each call, so the answer reflects the preferences and app state
     * at that moment.
     */
    @Implementation
    override fun transceive(data: ByteArray): ByteArray = Robolectric.setupService(ContactCardService::class.java).processCommandApdu(data, null)
}

/**
 * Installs PeerIsoDep for every test in this class.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PeerIsoDep::class])
class NfcContactTest {
    private val app = RuntimeEnvironment.getApplication()
    private val adapter get() = shadowOf(NfcAdapter.getDefaultAdapter(app))
    private lateinit var driver: PageDriver

    /**
     * Turns each pair of hex digits into one byte.
     */
    private fun hex(s: String) = s.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    /**
     * The expected reply is the text's bytes followed by the two bytes 90 00. It is kept as a List
     * so assertEquals compares contents instead of array identity.
     */
    private fun ok(s: String) = (s.toByteArray() + hex("9000")).toList()

    /** MainActivity with its bridge connected on a /play page. */
    private fun openPlay(nfcOn: Boolean) {
        // The NFC feature and the adapter state are set before PageDriver builds MainActivity.
        // Through connect, the activity opens on the /play page saved in resumeUrl.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        adapter.setEnabled(nfcOn)
        driver = PageDriver(mapOf("resumeUrl" to "${ServerEndpoint.DEFAULT_URL}/play?code=LUDO42")).connect()
    }

    private fun last() = driver.received().last()

    /** Another phone, running ContactCardService, is held against this one. */
    private fun touchPhone() {
        // Idling afterwards lets the app's tag handling run and post its result to the page.
        adapter.dispatchTagDiscovered(Tag.createMockTag(hex("01020304"), intArrayOf(3), arrayOf(Bundle()), 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun cardAnswersSelectWithWhatThisPhonePresents() {
        val card = Robolectric.setupService(ContactCardService::class.java)
        val device = app.getSharedPreferences("ludovive-device", 0)
        // With no argument, sends the command the card answers to. Each call reads the preferences
        // anew.
        fun answer(apdu: String = "00A4040009F04C55444F5649564500") = card.processCommandApdu(hex(apdu), null).toList()
        // With nothing stored, the card replies with the status bytes 6A 82 alone.
        assertEquals(hex("6A82").toList(), answer())
        // Expiry times of 1 are long past, so identity and contact are ignored and deviceId is
        // presented. The asserts that follow show the order of precedence: transmit, then an
        // unexpired contact, then an unexpired identity, then deviceId.
        device.edit().putString("deviceId", "dev-1").putString("publicIdentity", "id").putLong("identityExpiresAt", 1)
            .putString("contact", "c").putLong("contactExpiresAt", 1).apply()
        assertEquals(ok("dev-1"), answer())
        device.edit().putLong("identityExpiresAt", Long.MAX_VALUE).apply()
        assertEquals(ok("id"), answer())
        device.edit().putLong("contactExpiresAt", Long.MAX_VALUE).apply()
        assertEquals(ok("c"), answer())
        device.edit().putString("transmit", "t").apply()
        assertEquals(ok("t"), answer())
        // A command that differs in one byte from the default is answered 6A 82, like an empty
        // card.
        assertEquals(hex("6A82").toList(), answer("00A4040009F04C55444F5649564600"))
        // A command of another kind gets 6D 00.
        assertEquals(hex("6D00").toList(), answer("00B0000000"))
    }

    @Test
    fun contactReadAfterNfcReceiveReachesThePage() {
        openPlay(nfcOn = true)
        // The contact JSON posted with nfcTransmit is what the peer card presents. nfcReceive arms
        // reading, and the handoff object reaches the page intact.
        driver.post("""{"type":"nfcTransmit","data":"{\"type\":\"contact\",\"sessionCode\":\"LUDO42\",\"handoff\":{\"id\":\"h1\"}}"}""")
        driver.post("""{"type":"nfcReceive","enabled":true,"identity":{"participantId":"p-bob"}}""")
        touchPhone()
        assertEquals("contact", last().getString("type"))
        assertEquals("h1", last().getJSONObject("handoff").getString("id"))
    }

    @Test
    fun targetScanAnswersWithItsRequestIdOrTimesOut() {
        openPlay(nfcOn = true)
        driver.post("""{"type":"nfcTransmit","data":"{\"type\":\"target\",\"sessionCode\":\"LUDO42\",\"participantId\":\"p-bob\"}"}""")
        // The reply pairs the request's requestId with the participantId read from the peer's
        // transmitted target.
        driver.post("""{"type":"nfcTarget","requestId":"scan-0001","sessionCode":"LUDO42"}""")
        touchPhone()
        assertEquals("scan-0001", last().getString("requestId"))
        assertEquals("p-bob", last().getString("participantId"))
        driver.post("""{"type":"nfcTarget","requestId":"scan-0002","sessionCode":"LUDO42"}""")
        // No phone is touched for this request, so 12 s of looper time passes the scan timeout and
        // an error with the same requestId is posted.
        ShadowLooper.idleMainLooper(12, TimeUnit.SECONDS)
        assertEquals("""{"type":"targetScanError","requestId":"scan-0002","reason":"timeout"}""", last().toString())
        driver.controller.pause() // the page goes away, and its transmission with it
        // After the pause, the card answers SELECT with 6A 82 instead of the target data
        // transmitted earlier.
        assertEquals(hex("6A82").toList(), Robolectric.setupService(ContactCardService::class.java).processCommandApdu(ContactCardService.SELECT, null).toList())
    }

    @Test
    fun transmitWithNfcOffReportsNfcError() {
        // With the adapter disabled, a transmit is refused at once with the French message the
        // page shows.
        openPlay(nfcOn = false)
        driver.post("""{"type":"nfcTransmit","data":"x"}""")
        assertEquals("nfcError", last().getString("type"))
        assertEquals("Le NFC est désactivé. Activez-le dans les réglages.", last().getString("error"))
    }
}
