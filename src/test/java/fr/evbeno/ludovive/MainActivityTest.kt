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

    private fun at(url: String, server: String = site) = PageDriver(mapOf("resumeUrl" to url, "serverEndpoint" to server))
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url); override fun isForMainFrame() = true; override fun isRedirect() = false
        override fun hasGesture() = true; override fun getMethod() = "GET"; override fun getRequestHeaders() = mapOf<String, String>()
    }
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    private fun PageDriver.shown() = views(activity.window.decorView).filter { it.isShown }
    private fun PageDriver.text() = shown().filterIsInstance<TextView>().joinToString("\n") { it.text }
    private fun PageDriver.click(text: String) = shown().first { it is Button && it.text == text }.performClick().also { idle() }
    private fun PageDriver.awake() = activity.window.attributes.flags and FLAG_KEEP_SCREEN_ON != 0
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog()
    private fun press(which: Int) = dialog().getButton(which).performClick().also { ShadowLooper.idleMainLooper() }
    private fun extra(i: ShadowActivity.IntentForResult) = JSONObject(i.intent.getStringExtra("access")!!)

    @Test fun opensTheSavedSite() {
        val d = at("$site/play?code=ab12&token=x")
        assertEquals("$site/play?code=AB12", d.web.url)
        assertFalse(d.client.shouldOverrideUrlLoading(d.web, request("$site/kit?code=AB12")))
        assertTrue(d.client.shouldOverrideUrlLoading(d.web, request("https://ailleurs.example/regles")))
        assertEquals("https://ailleurs.example/regles", shadowOf(d.activity).nextStartedActivity.dataString)
        d.shadow.setCanGoBack(true)
        d.activity.onBackPressed()
        assertEquals(1, d.shadow.goBackInvocations)
        d.shadow.setCanGoBack(false)
        d.activity.onBackPressed()
        assertTrue(d.activity.isFinishing)
    }

    @Test fun choosesTheServerForNextLaunch() {
        val d = at("$lan/", lan)
        shadowOf(dialog()).clickOnItem(2) // manual LAN address
        (shadowOf(dialog()).view as EditText).setText("ludovive.example:3333")
        press(AlertDialog.BUTTON_POSITIVE)
        assertEquals("Utilisez une adresse IP privée du Wi-Fi, avec son port.", shadowOf(dialog()).message)
        d.activity.showServerChoice()
        shadowOf(dialog()).clickOnItem(0) // Wi-Fi search
        ShadowLooper.idleMainLooper(2, SECONDS)
        dialog().cancel().also { d.idle() }
        shadowOf(dialog()).clickOnItem(0) // a retry runs its full 4 s
        assertEquals("Recherche sur le Wi-Fi", shadowOf(dialog()).title)
        ShadowLooper.idleMainLooper(4, SECONDS)
        assertEquals("Aucune partie locale trouvée", shadowOf(dialog()).title)
        press(AlertDialog.BUTTON_NEGATIVE) // public site
        assertEquals("$site/", PageDriver().web.url)
        val server = GameServerStandIn.start()
        try {
            val found = mutableMapOf<String, Boolean>()
            val none = "${server.endpoint}/ailleurs"
            listOf(server.endpoint, none).forEach { e -> LanServerDiscovery(app).verify(e) { found[e] = it } }
            await { found.size == 2 }
            assertEquals(mapOf(server.endpoint to true, none to false), found)
        } finally { server.stop() }
    }

    @Test fun recoversFailedPages() {
        val d = at(play)
        val web = d.web
        d.open()
        ShadowLooper.idleMainLooper(800, MILLISECONDS)
        assertTrue(d.shown().any { it is ProgressBar })
        d.client.onReceivedHttpError(web, request(play), WebResourceResponse("text/html", "utf-8", 503, "Indisponible", null, null))
        assertTrue(d.text().contains("(HTTP 503)"))
        d.click("Réessayer")
        assertFalse(d.text().contains("Connexion interrompue"))
        d.client.onReceivedSslError(web, object : SslErrorHandler() {}, SslError(SslError.SSL_EXPIRED, null as SslCertificate?, play))
        assertTrue(d.text().contains("La connexion sécurisée a échoué."))
        d.client.onReceivedError(web, request(play), object : WebResourceError() {
            override fun getErrorCode() = -2; override fun getDescription() = "hors ligne"
        })
        assertTrue(d.text().contains("(Réseau -2)"))
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(7)) }
        d.idle()
        assertFalse(d.text().contains("Connexion interrompue"))
        ShadowLooper.idleMainLooper(30, SECONDS)
        assertTrue(d.text().contains("Le chargement prend trop de temps."))
        d.client.onRenderProcessGone(web, object : RenderProcessGoneDetail() {
            override fun didCrash() = true; override fun rendererPriorityAtExit() = 0
        })
        assertTrue(d.text().contains("L'affichage Android s'est arrêté."))
        d.click("Mettre à jour WebView")
        assertTrue(shadowOf(d.activity).nextStartedActivity.dataString!!.endsWith("id=com.google.android.webview"))
    }

    @Test fun connectsTheBridgeOnceReady() {
        val d = at(play)
        d.open()
        assertEquals("window.ludoviveReady === true", d.answer("false"))
        ShadowLooper.idleMainLooper(500, MILLISECONDS)
        d.answer("true")
        assertNull(d.page)
        assertEquals("Boolean(window.ludoviveReady)", d.answer("true"))
        assertEquals(true, d.last("capabilities")!!.getBoolean("qr"))
    }

    @Test fun answersBridgeCommands() {
        val d = at(play).connect()
        d.post("""{"type":"compatibility","unavailable":["ble"],"embedded":true}""")
        assertEquals("[\"ble\"]", d.last("capabilities")!!.getJSONArray("nearbyUnavailable").toString())
        assertTrue(d.awake())
        d.post("""{"type":"capabilities"}""")
        assertTrue(d.received().last().has("nfcSupported"))
        d.post("""{"type":"nearbySession","sessionCode":"ludo42","deviceId":"phone-a"}""")
        val asked = shadowOf(d.activity).lastRequestedPermission.requestedPermissions
        d.controller.pause() // the system dialog: its grant arrives before onResume
        shadowOf(app).grantPermissions(*asked)
        d.activity.onRequestPermissionsResult(41, asked, IntArray(asked.size))
        d.controller.resume()
        d.answer("true") // the page reconnects
        GoogleNearbyGestureTransport(app).apply { startAdvertising("LUDO42", "phone-b"); startDiscovery("LUDO42") }
        d.idle()
        assertEquals(1, d.last("peers")!!.getInt("count"))
        d.post("""{"type":"nearbyStop"}""")
        assertEquals(0, d.last("peers")!!.getInt("count"))
        startMlKit() // Play services' scanner module is missing here: scans are unavailable
        d.post("""{"type":"qrScan","requestId":"scan-0001"}""")
        assertEquals("""{"type":"qrScanError","requestId":"scan-0001","reason":"unavailable"}""", d.last("qrScanError").toString())
        d.post("""{"type":"scanQr","requestId":"scan-0002"}""")
        assertEquals("scan-0002", d.last("qrScanError")!!.getString("requestId"))
    }

    @Test fun routesOtherMessagesToWebBridgeCallback() {
        val d = at(play).connect()
        d.post("""{"type":"identity","sessionCode":"LUDO42","participantId":"p-bob"}""")
        assertTrue(app.getSharedPreferences("ludovive-device", 0).getString("publicIdentity", "")!!.contains("p-bob"))
        d.post("""{"type":"keepAwake","enabled":true}""")
        assertTrue(d.awake())
        d.post("""{"type":"openNfcSettings"}""")
        assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(d.activity).nextStartedActivity.action)
        d.post("""{"type":"scanTarget","requestId":"target-0001","sessionCode":"LUDO42"}""")
        ShadowLooper.idleMainLooper(12, SECONDS)
        assertEquals("timeout", d.last("targetScanError")!!.getString("reason"))
        d.post("""{"type":"selectServer","purpose":"hostLocal"}""")
        assertNull(dialog()) // only auth pages may change the server
        d.connect("$site/compte")
        d.post("""{"type":"selectServer","purpose":"hostLocal"}""")
        assertEquals("Recherche sur le Wi-Fi", shadowOf(dialog()).title)
    }

    @Test fun postsGoogleResult() {
        val d = at("$lan/compte", lan).connect()
        d.post("""{"type":"googleSignIn","requestId":"google-0001","clientId":"123-abc.apps.googleusercontent.com"}""")
        assertTrue(d.last("googleResult")!!.getString("error").contains("nécessite partie-publique.example"))
    }

    @Test fun opensThePhotoChooser() {
        val d = at("$site/compte")
        val answers = mutableListOf<Array<Uri>?>()
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN; override fun getAcceptTypes() = arrayOf("image/*"); override fun isCaptureEnabled() = false
            override fun getTitle() = null; override fun getFilenameHint() = null; override fun createIntent() = Intent()
        }
        val chrome = d.shadow.webChromeClient
        assertTrue(chrome.onShowFileChooser(d.web, { answers.add(it) }, params))
        val chooser = shadowOf(d.activity).nextStartedActivityForResult
        assertEquals("image/*", chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.type)
        // Robolectric's WebView has no provider for FileChooserParams.parseResult, so only the
        // answers given on replacement and teardown are checked.
        assertTrue(chrome.onShowFileChooser(d.web, { answers.add(it) }, params))
        assertEquals(listOf<Array<Uri>?>(null), answers)
        d.web.loadUrl("https://ailleurs.example/")
        assertFalse(chrome.onShowFileChooser(d.web, { answers.add(it) }, params))
        d.controller.pause().stop().destroy()
        assertEquals(listOf<Array<Uri>?>(null, null), answers)
    }

    @Test fun sendsOrientationAtMost20PerSecond() {
        val d = at(play).connect()
        listOf(1_000L, 1_030L, 1_060L).forEach { ms ->
            d.activity.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_GAME_ROTATION_VECTOR))
                .setTimestamp(ms * 1_000_000).setValues(floatArrayOf(0.70710677f, 0f, 0f, 0.70710677f)).build())
        }
        val samples = d.received().filter { it.optString("type") == "orientation" }
        assertEquals(2, samples.size)
        assertEquals(-90.0, samples.last().getDouble("pitch"), 0.5) // held upright
    }

    @Test fun handsKitGameToNativePlayer() {
        val kit = "$site/kit?code=LUDO42"
        val d = at(kit)
        d.open()
        d.answer("true")
        assertTrue(d.answer(JSONObject.quote("""{"code":"LUDO42","token":"bob-token-00000000000001","hostToken":""}""")).contains("veillee-des-ombres"))
        val game = shadowOf(d.activity).nextStartedActivityForResult
        assertEquals(NativeGameActivity::class.java.name, game.intent.component!!.className)
        assertEquals(site, extra(game).getString("endpoint"))
        AndroidKeyStoreStandIn.install()
        GameResume.save(app, GameAccess(site, "LUDO42", "carol-token-000000000001"))
        val resumed = at(kit)
        val saved = shadowOf(resumed.activity).nextStartedActivityForResult
        assertEquals("carol-token-000000000001", extra(saved).getString("token"))
        assertNull(resumed.web.url)
        shadowOf(resumed.activity).receiveResult(saved.intent, Activity.RESULT_CANCELED, null)
        assertEquals(kit, resumed.web.url)
    }
}
