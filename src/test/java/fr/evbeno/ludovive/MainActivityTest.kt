package fr.evbeno.ludovive

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.hardware.Sensor
import android.net.ConnectivityManager
import android.net.Uri
import android.net.http.SslError
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import fr.evbeno.ludovive.connectivity.LanServerDiscovery
import fr.evbeno.ludovive.nearby.GoogleNearbyGestureTransport
import fr.evbeno.ludovive.play.GameAccess
import fr.evbeno.ludovive.play.GameResume
import fr.evbeno.ludovive.play.NativeGameActivity
import fr.evbeno.ludovive.stubs.AndroidKeyStoreStandIn
import fr.evbeno.ludovive.stubs.GameServerStandIn
import java.util.concurrent.TimeUnit.MILLISECONDS
import java.util.concurrent.TimeUnit.SECONDS
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val site = "https://partie-publique.example"
    private val lan = "http://10.0.0.5:3333" // text only: the WebView never connects under Robolectric
    private val app get() = RuntimeEnvironment.getApplication()

    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    private fun shown(d: PageDriver) = views(d.activity.window.decorView).filter { it.isShown }.filterIsInstance<TextView>().joinToString("\n") { it.text }
    private fun click(d: PageDriver, text: String) = views(d.activity.window.decorView).filterIsInstance<Button>().first { it.isShown && it.text == text }.performClick().also { d.idle() }
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog()
    private fun keptAwake(d: PageDriver) = d.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0

    @Test fun opensSavedPageSendsOtherOriginsToBrowserAndGoesBack() {
        val d = PageDriver(mapOf("resumeUrl" to "$site/play?code=ab12&token=x"))
        assertEquals("$site/play?code=AB12", d.activity.web.url)
        assertFalse(d.web.webViewClient.shouldOverrideUrlLoading(d.activity.web, request("$site/kit?code=AB12")))
        assertTrue(d.web.webViewClient.shouldOverrideUrlLoading(d.activity.web, request("https://ailleurs.example/regles")))
        assertEquals("https://ailleurs.example/regles", shadowOf(d.activity).nextStartedActivity.dataString)
        d.web.setCanGoBack(true)
        d.activity.onBackPressed()
        assertEquals(1, d.web.goBackInvocations)
        assertFalse(d.activity.isFinishing)
        d.web.setCanGoBack(false)
        d.activity.onBackPressed()
        assertTrue(d.activity.isFinishing)
    }

    @Test fun choosesServerAndRestoresTheChoiceNextLaunch() {
        val d = PageDriver(mapOf("serverEndpoint" to lan, "resumeUrl" to "$lan/"))
        assertEquals("$lan/", d.activity.web.url)
        shadowOf(dialog()).clickOnItem(2) // manual LAN address
        (shadowOf(dialog()).view as EditText).setText("ludovive.example:3333")
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick().also { d.idle() }
        assertEquals("Utilisez une adresse IP privée du Wi-Fi, avec son port.", shadowOf(dialog()).message)
        d.activity.showServerChoice()
        shadowOf(dialog()).clickOnItem(0) // Wi-Fi search
        assertEquals("Recherche sur le Wi-Fi", shadowOf(dialog()).title)
        ShadowLooper.idleMainLooper(4, SECONDS)
        assertEquals("Aucune partie locale trouvée", shadowOf(dialog()).title)
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick().also { d.idle() } // public site
        assertEquals("$site/", PageDriver().activity.web.url)
        val server = GameServerStandIn.start()
        try {
            val answers = mutableMapOf<String, Boolean>()
            listOf(server.endpoint, "${server.endpoint}/ailleurs").forEach { e -> LanServerDiscovery(d.activity).verify(e) { answers[e] = it } }
            val end = System.currentTimeMillis() + 10_000
            while (answers.size < 2 && System.currentTimeMillis() < end) { Thread.sleep(20); d.idle() }
            assertEquals(mapOf(server.endpoint to true, "${server.endpoint}/ailleurs" to false), answers)
        } finally { server.stop() }
    }

    @Test fun recoversFailedPagesWithItsPanel() {
        val d = PageDriver(mapOf("resumeUrl" to "$site/play?code=LUDO42"))
        val web = d.activity.web
        val client = d.web.webViewClient
        d.open()
        ShadowLooper.idleMainLooper(800, MILLISECONDS)
        assertTrue(views(d.activity.window.decorView).filterIsInstance<ProgressBar>().single().isShown)
        client.onReceivedHttpError(web, request(web.url!!), WebResourceResponse("text/html", "utf-8", 503, "Indisponible", null, null))
        assertTrue(shown(d).contains("(HTTP 503)"))
        click(d, "Réessayer")
        assertFalse(shown(d).contains("Connexion interrompue"))
        client.onReceivedSslError(web, object : SslErrorHandler() {}, SslError(SslError.SSL_EXPIRED, null as android.net.http.SslCertificate?, web.url))
        assertTrue(shown(d).contains("La connexion sécurisée a échoué."))
        click(d, "Réessayer")
        client.onReceivedError(web, request(web.url!!), object : WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription() = "hors ligne"
        })
        assertTrue(shown(d).contains("(Réseau -2)"))
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(7)) }
        d.idle()
        assertFalse(shown(d).contains("Connexion interrompue"))
        ShadowLooper.idleMainLooper(30, SECONDS)
        assertTrue(shown(d).contains("Le chargement prend trop de temps."))
        client.onRenderProcessGone(web, object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        })
        assertTrue(shown(d).contains("L'affichage Android s'est arrêté."))
        click(d, "Mettre à jour WebView")
        assertTrue(shadowOf(d.activity).nextStartedActivity.dataString!!.endsWith("id=com.google.android.webview"))
    }

    @Test fun connectsBridgeOnceThePageIsReadyAndPublishesCapabilities() {
        val d = PageDriver(mapOf("resumeUrl" to "$site/play?code=LUDO42"))
        d.open()
        assertEquals("window.ludoviveReady === true", d.answer("false"))
        ShadowLooper.idleMainLooper(500, MILLISECONDS)
        d.answer("true")
        assertNull(d.page)
        assertEquals("Boolean(window.ludoviveReady)", d.answer("true"))
        assertEquals(true, d.last("capabilities")!!.getBoolean("qr"))
    }

    @Test fun answersPageCommandsOnThePort() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.NEARBY_WIFI_DEVICES)
        val d = PageDriver(mapOf("resumeUrl" to "$site/play?code=LUDO42")).connect()
        d.post("""{"type":"compatibility","unavailable":["ble"],"embedded":true}""")
        assertEquals("[\"ble\"]", d.last("capabilities")!!.getJSONArray("nearbyUnavailable").toString())
        assertTrue(keptAwake(d))
        d.post("""{"type":"capabilities"}""")
        assertTrue(d.received().last().has("nfcSupported"))
        d.post("""{"type":"nearbySession","sessionCode":"ludo42","deviceId":"phone-a"}""")
        GoogleNearbyGestureTransport(app).apply { startAdvertising("LUDO42", "phone-b"); startDiscovery("LUDO42") }
        d.idle()
        assertEquals(1, d.last("peers")!!.getInt("count"))
        d.post("""{"type":"nearbyStop"}""")
        assertEquals(0, d.last("peers")!!.getInt("count"))
        d.post("""{"type":"qrScan","requestId":"x"}""") // a malformed id never reaches the scanner, which needs ML Kit's manifest
        assertEquals(0, d.last("peers")!!.getInt("count"))
    }

    @Test fun passesOtherPageMessagesToWebBridgeCallback() {
        val d = PageDriver(mapOf("resumeUrl" to "$site/play?code=LUDO42")).connect()
        d.post("""{"type":"identity","sessionCode":"LUDO42","participantId":"p-bob"}""")
        assertTrue(app.getSharedPreferences("ludovive-device", 0).getString("publicIdentity", "")!!.contains("p-bob"))
        d.post("""{"type":"keepAwake","enabled":true}""")
        assertTrue(keptAwake(d))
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

    @Test fun postsGoogleResultOnTheAuthPage() {
        val d = PageDriver(mapOf("serverEndpoint" to lan, "resumeUrl" to "$lan/compte")).connect()
        d.post("""{"type":"googleSignIn","requestId":"google-0001","clientId":"123-abc.apps.googleusercontent.com"}""")
        assertTrue(d.last("googleResult")!!.getString("error").contains("nécessite partie-publique.example"))
    }

    @Test fun opensThePhotoChooserForTheSitePagesOnly() {
        val d = PageDriver(mapOf("resumeUrl" to "$site/compte"))
        val answers = mutableListOf<Array<Uri>?>()
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent()
        }
        val chrome = d.web.webChromeClient
        assertTrue(chrome.onShowFileChooser(d.activity.web, { answers.add(it) }, params))
        val chooser = shadowOf(d.activity).nextStartedActivityForResult
        assertEquals(42, chooser.requestCode)
        assertEquals("image/*", chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.type)
        // Robolectric's WebView has no provider for FileChooserParams.parseResult, so replacement and
        // teardown answer the callbacks here.
        assertTrue(chrome.onShowFileChooser(d.activity.web, { answers.add(it) }, params))
        assertEquals(listOf<Array<Uri>?>(null), answers)
        d.controller.pause().stop().destroy()
        assertEquals(listOf<Array<Uri>?>(null, null), answers)
        d.activity.web.loadUrl("https://ailleurs.example/")
        assertFalse(chrome.onShowFileChooser(d.activity.web, { answers.add(it) }, params))
    }

    @Test fun sendsOrientationAtMostTwentyTimesASecond() {
        val d = PageDriver(mapOf("resumeUrl" to "$site/play?code=LUDO42")).connect()
        listOf(1_000L, 1_030L, 1_060L).forEach { ms ->
            d.activity.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_GAME_ROTATION_VECTOR))
                .setTimestamp(ms * 1_000_000).setValues(floatArrayOf(0.70710677f, 0f, 0f, 0.70710677f)).build())
        }
        val samples = d.received().filter { it.optString("type") == "orientation" }
        assertEquals(2, samples.size)
        assertEquals(-90.0, samples.last().getDouble("pitch"), 0.5)
    }

    @Test fun handsKitGameToNativePlayerAndResumesSavedGame() {
        val d = PageDriver(mapOf("resumeUrl" to "$site/kit?code=LUDO42"))
        d.open()
        d.answer("true")
        assertTrue(d.answer(JSONObject.quote("""{"code":"LUDO42","token":"bob-token-00000000000001","hostToken":""}""")).contains("veillee-des-ombres"))
        val game = shadowOf(d.activity).nextStartedActivityForResult
        assertEquals(NativeGameActivity::class.java.name, game.intent.component!!.className)
        assertEquals(site, JSONObject(game.intent.getStringExtra("access")!!).getString("endpoint"))
        AndroidKeyStoreStandIn.install()
        GameResume.save(app, GameAccess(site, "LUDO42", "carol-token-000000000001"))
        val resumed = PageDriver()
        val saved = shadowOf(resumed.activity).nextStartedActivityForResult
        assertEquals("carol-token-000000000001", JSONObject(saved.intent.getStringExtra("access")!!).getString("token"))
        assertNull(resumed.activity.web.url)
        shadowOf(resumed.activity).receiveResult(saved.intent, Activity.RESULT_CANCELED, null)
        assertEquals("$site/kit?code=LUDO42", resumed.activity.web.url)
    }
}
