/*
 * Drives two GestureLabActivity instances against a GameServerStandIn started for each test and
 * stopped after it. Each phone's form is filled through its hint texts, buttons are pressed by
 * label, and results are read from the status line or from the gestures the server recorded. The
 * tests check four things: that a saved server address is persisted, that two started phones pair
 * over Nearby, that a contact is committed after the peer confirms it, and that solo gestures are
 * either posted or kept offline until the next start.
 */
package fr.evbeno.ludovive

import android.app.Activity
import android.hardware.Sensor
import android.hardware.SensorManager
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import fr.evbeno.ludovive.stubs.GameServerStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

/** GestureLabActivity phones against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class GestureLabActivityTest {
    /**
     * A new server for each test instance, so server.gestures starts empty in every test.
     */
    private val server = GameServerStandIn.start()
    private val alice = "11111111-1111-4111-8111-111111111111"
    private val bob = "22222222-2222-4222-8222-222222222222"

    @After
    fun stop() = server.stop()

    /**
     * setup() takes the activity through create, start and resume, so its form is built and shown.
     */
    private fun lab() = Robolectric.buildActivity(GestureLabActivity::class.java).setup().get()

    /**
     * The four rows every phone needs before it can reach the server and the session.
     */
    private fun phone(device: String, token: String) = lab().apply {
        field("Serveur").setText(server.endpoint)
        field("Code session").setText("LUDO42")
        field("DeviceId de ce telephone").setText(device)
        field("Jeton de cet appareil").setText(token)
    }

    /** The lab's form rows, top to bottom (the status line last). */
    private fun Activity.views() = ((findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0) as ViewGroup)
        .let { form -> (0 until form.childCount).map(form::getChildAt) }

    /**
     * Fields are found by hint, so renaming a hint in the lab breaks the lookup here.
     */
    private fun Activity.field(hint: String) = views().first { it is EditText && it.hint == hint } as EditText

    /**
     * Matching on the label's start lets a button whose text carries more words still be found by
     * its first word.
     */
    private fun Activity.tap(label: String) = views().first { it is Button && it.text.startsWith(label) }.performClick()

    private fun Activity.status() = (views().last() as TextView).text.toString()

    @Test
    fun savedServerComesBackNormalized() {
        val first = lab()
        // Leading spaces, the trailing slash and the missing scheme must all be dropped by the
        // save.
        first.field("Serveur").setText(" 192.168.1.25:3333/ ")
        first.tap("Enregistrer")
        assertEquals("Serveur enregistre: http://192.168.1.25:3333", first.status())
        // A fresh activity reads the value back, which proves it outlived the first instance.
        assertEquals("http://192.168.1.25:3333", lab().field("Serveur").text.toString())
    }

    /** Alice's and Bob's phones, both started and connected over Nearby. */
    private fun pair(): Pair<Activity, Activity> {
        val a = phone(alice, "alice-token-0000000001")
        val b = phone(bob, "bob-token-00000000000001")
        a.tap("Activer")
        b.tap("Activer")
        // Both statuses must read the same peer count, so neither phone is checked before the
        // other has its connection.
        await { a.status() == "Nearby: 1 pair(s) connecte(s)" && b.status() == a.status() }
        return a to b
    }

    @Test
    fun startedPhonesFindEachOtherOverNearby() {
        val (a, b) = pair()
        // Each phone fills in the other phone's device id once they are connected.
        assertEquals(bob, a.field("DeviceId du telephone proche").text.toString())
        assertEquals(alice, b.field("DeviceId du telephone proche").text.toString())
    }

    @Test
    fun contactIsCommittedOnceThePeerConfirmsTheProof() {
        val (a, _) = pair()
        a.field("Participant destinataire").setText("p-bob")
        a.field("Quantite").setText("3")
        a.tap("Toucher")
        // Only the final status is awaited. Its exact text then shows that the server answered
        // 201.
        await { a.status().startsWith("Transaction") }
        assertEquals("Transaction validee (HTTP 201)", a.status())
        // single() also fails if the touch was posted more than once.
        val posted = server.gestures.single()
        assertEquals("touch", posted["gesture"])
        // The quantity typed into the form arrives as the money resource of the payload.
        assertEquals(3, posted.getJSONObject("payload").getJSONObject("resources")["money"])
    }

    @Test
    fun soloGesturesArePostedOrKeptOfflineUntilTheNextStart() {
        // A server started and stopped at once gives an endpoint that refuses connections.
        val down = GameServerStandIn.start().apply { stop() }
        val lab = phone(alice, "alice-token-0000000001")
        lab.tap("Retourner")
        await { lab.status().startsWith("Serveur") }
        assertEquals("Serveur HTTP 201 pour face-down", lab.status())
        lab.field("Serveur").setText(down.endpoint)
        lab.tap("Deposer")
        // Pointing the lab at the dead endpoint makes the ballot drop fail, and the action is then
        // kept on the phone.
        await { lab.status().startsWith("Hors ligne, action conservee") }
        lab.field("Serveur").setText(server.endpoint)
        val sensors = shadowOf(lab.getSystemService(SensorManager::class.java))
        // The accelerometer must exist before Activer, when the lab registers its listeners.
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER).also(sensors::addSensor)
        lab.tap("Activer")
        // Starting again sends the ballot drop that was kept offline, which makes the second
        // gesture.
        await { server.gestures.size == 2 }
        // Started sensors: turning the phone face down (FlipGate's 400 ms) posts face-down too.
        listOf(9.8f to 0L, -9.8f to 100L, -9.8f to 600L).forEach { (z, ms) ->
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(0f, 0f, z)).setTimestamp(ms * 1_000_000).build())
        }
        // The z readings go from face up at 0 ms to face down at 100 ms and stay down at 600 ms,
        // 500 ms later, which is past the 400 ms hold. Timestamps are in nanoseconds.
        await { server.gestures.size == 3 }
        // The order shows that the kept drop was sent before the sensor face-down.
        assertEquals(listOf("face-down", "ballot-drop", "face-down"), server.gestures.map { it["gesture"] })
        lab.field("Code session").setText(" ")
        lab.tap("Deposer")
        // No await is needed here: a blank code is refused at once, before any request.
        assertEquals("Code session requis", lab.status())
    }
}
