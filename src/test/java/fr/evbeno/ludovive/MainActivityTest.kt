/*
 * Exercises MainActivity through a PageDriver seeded with a resume URL and a server. The tests
 * check how it cleans the saved address, keeps game links in the WebView and opens others outside
 * it, and handles back navigation. They also cover the server choice dialogs, error screens with
 * their recovery, the readiness handshake and the bridge messages the page sends. Last, they cover
 * the photo chooser, the orientation rate limit, and handing /kit games to NativeGameActivity,
 * including a saved game that is resumed before the page loads.
 */
package fr.evbeno.ludovive

import android.Manifest.permission.*
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.hardware.Sensor
import android.net.*
import android.net.http.SslCertificate
import android.net.http.SslError
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
import android.webkit.*
import android.widget.*
import fr.evbeno.ludovive.connectivity.LanServerDiscovery
import fr.evbeno.ludovive.nearby.GoogleNearbyGestureTransport
import fr.evbeno.ludovive.play.*
import fr.evbeno.ludovive.stubs.*
import java.util.concurrent.TimeUnit.*
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val site = "https://partie-publique.example"
    private val play = "$site/play?code=LUDO42"
    private val lan = "http://10.0.0.5:3333" // text only: Robolectric's WebView never connects
    private val app get() = RuntimeEnvironment.getApplication()

    // The server defaults to the public site. LAN tests pass their own.
    private fun at(url: String, server: String = site) = PageDriver(mapOf("resumeUrl" to url, "serverEndpoint" to server))
    // The request looks like a user tapping a main-frame link: a GET with a gesture and no
    // redirect.
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url); override fun isForMainFrame() = true; override fun isRedirect() = false
        override fun hasGesture() = true; override fun getMethod() = "GET"; override fun getRequestHeaders() = mapOf<String, String>()
    }
    // Includes the view itself, then its descendants depth first.
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    // isShown requires every ancestor to be visible, so hidden error panels do not count.
    private fun PageDriver.shown() = views(activity.window.decorView).filter { it.isShown }
    private fun PageDriver.text() = shown().filterIsInstance<TextView>().joinToString("\n") { it.text }
    private fun PageDriver.click(text: String) = shown().first { it is Button && it.text == text }.performClick().also { idle() }
    private fun PageDriver.awake() = activity.window.attributes.flags and FLAG_KEEP_SCREEN_ON != 0
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog()
    // Idling after the click lets the dialog that follows the choice appear.
    private fun press(which: Int) = dialog().getButton(which).performClick().also { ShadowLooper.idleMainLooper() }
    private fun extra(i: ShadowActivity.IntentForResult) = JSONObject(i.intent.getStringExtra("access")!!)

    @Test fun opensTheSavedSite() {
        val driver = at("$site/play?code=ab12&token=x")
        // The lower-case code is upper-cased and the token is dropped before the page loads.
        assertEquals("$site/play?code=AB12", driver.web.url)
        // A game page of the same site stays in the WebView, while a foreign link is handed to
        // another app.
        assertFalse(driver.client.shouldOverrideUrlLoading(driver.web, request("$site/kit?code=AB12")))
        assertTrue(driver.client.shouldOverrideUrlLoading(driver.web, request("https://ailleurs.example/regles")))
        assertEquals("https://ailleurs.example/regles", shadowOf(driver.activity).nextStartedActivity.dataString)
        driver.shadow.setCanGoBack(true)
        // Back first walks the WebView history. Only when there is none does it finish the
        // activity.
        driver.activity.onBackPressed()
        assertEquals(1, driver.shadow.goBackInvocations)
        driver.shadow.setCanGoBack(false)
        driver.activity.onBackPressed()
        assertTrue(driver.activity.isFinishing)
    }

    @Test fun choosesTheServerForNextLaunch() {
        val driver = at("$lan/", lan)
        shadowOf(dialog()).clickOnItem(2) // manual LAN address
        (shadowOf(dialog()).view as EditText).setText("ludovive.example:3333")
        press(AlertDialog.BUTTON_POSITIVE)
        // A host name is refused, because only a private Wi-Fi IP with its port is accepted.
        assertEquals("Utilisez une adresse IP privée du Wi-Fi, avec son port.", shadowOf(dialog()).message)
        driver.activity.showServerChoice()
        shadowOf(dialog()).clickOnItem(0) // Wi-Fi search
        ShadowLooper.idleMainLooper(2, SECONDS)
        // Cancelling the search after 2 s must not shorten the next one.
        dialog().cancel().also { driver.idle() }
        shadowOf(dialog()).clickOnItem(0) // a retry runs its full 4 s
        assertEquals("Recherche sur le Wi-Fi", shadowOf(dialog()).title)
        ShadowLooper.idleMainLooper(4, SECONDS)
        assertEquals("Aucune partie locale trouvée", shadowOf(dialog()).title)
        press(AlertDialog.BUTTON_NEGATIVE) // public site
        // A new driver opens the root of the public site, which shows that the choice was kept for
        // the next launch.
        assertEquals("$site/", PageDriver().web.url)
        val server = GameServerStandIn.start()
        try {
            val found = mutableMapOf<String, Boolean>()
            val none = "${server.endpoint}/ailleurs"
            // A live server endpoint is confirmed, and a path on it that is not the server's is
            // not.
            listOf(server.endpoint, none).forEach { e -> LanServerDiscovery(app).verify(e) { found[e] = it } }
            await { found.size == 2 }
            assertEquals(mapOf(server.endpoint to true, none to false), found)
        } finally { server.stop() }
    }

    @Test fun recoversFailedPages() {
        val driver = at(play)
        val web = driver.web
        driver.open()
        ShadowLooper.idleMainLooper(800, MILLISECONDS)
        // After 800 ms of loading, a progress bar is showing.
        assertTrue(driver.shown().any { it is ProgressBar })
        driver.client.onReceivedHttpError(web, request(play), WebResourceResponse("text/html", "utf-8", 503, "Indisponible", null, null))
        assertTrue(driver.text().contains("(HTTP 503)"))
        driver.click("Réessayer")
        // Retrying hides the interruption screen that the 503 had raised.
        assertFalse(driver.text().contains("Connexion interrompue"))
        driver.client.onReceivedSslError(web, object : SslErrorHandler() {}, SslError(SslError.SSL_EXPIRED, null as SslCertificate?, play))
        assertTrue(driver.text().contains("La connexion sécurisée a échoué."))
        driver.client.onReceivedError(web, request(play), object : WebResourceError() {
            override fun getErrorCode() = -2; override fun getDescription() = "hors ligne"
        })
        assertTrue(driver.text().contains("(Réseau -2)"))
        // A network becoming available is enough to leave the error screen on its own.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(7)) }
        driver.idle()
        assertFalse(driver.text().contains("Connexion interrompue"))
        ShadowLooper.idleMainLooper(30, SECONDS)
        // A load with no answer for 30 s shows the timeout screen.
        assertTrue(driver.text().contains("Le chargement prend trop de temps."))
        driver.client.onRenderProcessGone(web, object : RenderProcessGoneDetail() {
            override fun didCrash() = true; override fun rendererPriorityAtExit() = 0
        })
        assertTrue(driver.text().contains("L'affichage Android s'est arrêté."))
        driver.click("Mettre à jour WebView")
        // The update button opens the store page of the WebView package.
        assertTrue(shadowOf(driver.activity).nextStartedActivity.dataString!!.endsWith("id=com.google.android.webview"))
    }

    @Test fun connectsTheBridgeOnceReady() {
        val driver = at(play)
        driver.open()
        // answer returns the script the activity evaluated. While the page answers false, the
        // strict probe is asked again after 500 ms.
        assertEquals("window.ludoviveReady === true", driver.answer("false"))
        ShadowLooper.idleMainLooper(500, MILLISECONDS)
        driver.answer("true")
        assertNull(driver.page)
        // Once ready, the next check is the looser Boolean probe, and capabilities are sent with
        // QR support.
        assertEquals("Boolean(window.ludoviveReady)", driver.answer("true"))
        assertEquals(true, driver.last("capabilities")!!.getBoolean("qr"))
    }

    @Test fun answersBridgeCommands() {
        val driver = at(play).connect()
        driver.post("""{"type":"compatibility","unavailable":["ble"],"embedded":true}""")
        // Transports the page reports as unavailable come back in the capabilities.
        assertEquals("[\"ble\"]", driver.last("capabilities")!!.getJSONArray("nearbyUnavailable").toString())
        assertTrue(driver.awake())
        driver.post("""{"type":"capabilities"}""")
        assertTrue(driver.received().last().has("nfcSupported"))
        driver.post("""{"type":"nearbySession","sessionCode":"ludo42","deviceId":"phone-a"}""")
        val asked = shadowOf(driver.activity).lastRequestedPermission.requestedPermissions
        // Pausing and resuming around the grant reproduces the order Android uses for its
        // permission dialog.
        driver.controller.pause() // the system dialog: its grant arrives before onResume
        shadowOf(app).grantPermissions(*asked)
        // An all-zero result array means every permission was granted.
        driver.activity.onRequestPermissionsResult(41, asked, IntArray(asked.size))
        driver.controller.resume()
        driver.answer("true") // the page reconnects
        // A second transport advertising LUDO42 is found, even though the page gave the code in
        // lower case.
        GoogleNearbyGestureTransport(app).apply { startAdvertising("LUDO42", "phone-b"); startDiscovery("LUDO42") }
        driver.idle()
        assertEquals(1, driver.last("peers")!!.getInt("count"))
        driver.post("""{"type":"nearbyStop"}""")
        // Stopping Nearby reports zero peers right away.
        assertEquals(0, driver.last("peers")!!.getInt("count"))
        startMlKit() // Play services' scanner module is missing here: scans are unavailable
        driver.post("""{"type":"qrScan","requestId":"scan-0001"}""")
        assertEquals("""{"type":"qrScanError","requestId":"scan-0001","reason":"unavailable"}""", driver.last("qrScanError").toString())
        driver.post("""{"type":"scanQr","requestId":"scan-0002"}""")
        // scanQr is answered like qrScan, under its own request id.
        assertEquals("scan-0002", driver.last("qrScanError")!!.getString("requestId"))
    }

    @Test fun routesOtherMessagesToWebBridgeCallback() {
        val driver = at(play).connect()
        driver.post("""{"type":"identity","sessionCode":"LUDO42","participantId":"p-bob"}""")
        // The identity is stored in the device preferences under publicIdentity.
        assertTrue(app.getSharedPreferences("ludovive-device", 0).getString("publicIdentity", "")!!.contains("p-bob"))
        driver.post("""{"type":"keepAwake","enabled":true}""")
        assertTrue(driver.awake())
        driver.post("""{"type":"openNfcSettings"}""")
        assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(driver.activity).nextStartedActivity.action)
        driver.post("""{"type":"scanTarget","requestId":"target-0001","sessionCode":"LUDO42"}""")
        ShadowLooper.idleMainLooper(12, SECONDS)
        // Without a target found within 12 s, the scan ends with reason timeout.
        assertEquals("timeout", driver.last("targetScanError")!!.getString("reason"))
        driver.post("""{"type":"selectServer","purpose":"hostLocal"}""")
        assertNull(dialog()) // only auth pages may change the server
        // The same request succeeds on an account page and opens the Wi-Fi search.
        driver.connect("$site/compte")
        driver.post("""{"type":"selectServer","purpose":"hostLocal"}""")
        assertEquals("Recherche sur le Wi-Fi", shadowOf(dialog()).title)
    }

    @Test fun postsGoogleResult() {
        val driver = at("$lan/compte", lan).connect()
        driver.post("""{"type":"googleSignIn","requestId":"google-0001","clientId":"123-abc.apps.googleusercontent.com"}""")
        // On a LAN server, Google sign-in answers with an error that names the public host.
        assertTrue(driver.last("googleResult")!!.getString("error").contains("nécessite partie-publique.example"))
    }

    @Test fun opensThePhotoChooser() {
        val driver = at("$site/compte")
        val answers = mutableListOf<Array<Uri>?>()
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN; override fun getAcceptTypes() = arrayOf("image/*"); override fun isCaptureEnabled() = false
            override fun getTitle() = null; override fun getFilenameHint() = null; override fun createIntent() = Intent()
        }
        val chrome = driver.shadow.webChromeClient
        assertTrue(chrome.onShowFileChooser(driver.web, { answers.add(it) }, params))
        val chooser = shadowOf(driver.activity).nextStartedActivityForResult
        assertEquals("image/*", chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.type)
        // Robolectric's WebView has no provider for FileChooserParams.parseResult, so only the
        // answers given on replacement and teardown are checked.
        assertTrue(chrome.onShowFileChooser(driver.web, { answers.add(it) }, params))
        // A second chooser answers the pending one with null.
        assertEquals(listOf<Array<Uri>?>(null), answers)
        driver.web.loadUrl("https://ailleurs.example/")
        // On a foreign page the chooser is refused, and its callback is never answered.
        assertFalse(chrome.onShowFileChooser(driver.web, { answers.add(it) }, params))
        driver.controller.pause().stop().destroy()
        // Teardown answers the chooser still pending with null.
        assertEquals(listOf<Array<Uri>?>(null, null), answers)
    }

    @Test fun sendsOrientationAtMost20PerSecond() {
        val driver = at(play).connect()
        listOf(1_000L, 1_030L, 1_060L).forEach { ms ->
            driver.activity.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_GAME_ROTATION_VECTOR))
                .setTimestamp(ms * 1_000_000).setValues(floatArrayOf(0.70710677f, 0f, 0f, 0.70710677f)).build())
        }
        val samples = driver.received().filter { it.optString("type") == "orientation" }
        // At most 20 per second means at least 50 ms apart. The samples at 1 000 and 1 060 are
        // sent, and the one at 1 030 comes only 30 ms after 1 000 and is dropped.
        assertEquals(2, samples.size)
        assertEquals(-90.0, samples.last().getDouble("pitch"), 0.5) // held upright
    }

    @Test fun handsKitGameToNativePlayer() {
        val kit = "$site/kit?code=LUDO42"
        val driver = at(kit)
        driver.open()
        driver.answer("true")
        // The page's access is answered as a quoted JSON string, and the activity then hands the
        // game to the native player.
        assertTrue(driver.answer(JSONObject.quote("""{"code":"LUDO42","token":"bob-token-00000000000001","hostToken":""}""")).contains("veillee-des-ombres"))
        val game = shadowOf(driver.activity).nextStartedActivityForResult
        assertEquals(NativeGameActivity::class.java.name, game.intent.component!!.className)
        assertEquals(site, extra(game).getString("endpoint"))
        // The key store must be installed before the resume can be saved.
        AndroidKeyStoreStandIn.install()
        GameResume.save(app, GameAccess(site, "LUDO42", "carol-token-000000000001"))
        val resumed = at(kit)
        val saved = shadowOf(resumed.activity).nextStartedActivityForResult
        assertEquals("carol-token-000000000001", extra(saved).getString("token"))
        // With a saved game, the native player starts at once and the WebView loads nothing.
        assertNull(resumed.web.url)
        shadowOf(resumed.activity).receiveResult(saved.intent, Activity.RESULT_CANCELED, null)
        // Cancelling the native game falls back to loading the kit page.
        assertEquals(kit, resumed.web.url)
    }
}
