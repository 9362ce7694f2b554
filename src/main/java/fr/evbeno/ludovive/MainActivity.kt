/*
 * Hosts the Ludovive web app in one WebView that is limited to a single server origin, and acts as
 * a native bridge for that page. Each main-frame load takes a navigation ticket from
 * WebPageRecovery. JavaScript probes then poll until the page reports it is ready, and a
 * WebMessage channel is opened to it. Commands from the page (NFC, Nearby, Google sign-in, QR
 * scan, keep-awake) are dispatched on the UI thread and answered on the same port. Any callback
 * whose ticket or request id is stale drops itself. disconnectBridge must run whenever the page
 * changes or the activity leaves the foreground, so old ports, scans and stored identities never
 * reach a newer page. On /kit pages the game can be handed to NativeGameActivity, and the
 * WebView's timers are paused until that activity returns.
 */
package fr.evbeno.ludovive

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.Uri
import android.net.http.SslError
import android.nfc.NfcAdapter
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.provider.Settings
import android.view.WindowManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebMessage
import android.webkit.WebMessagePort
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText

import androidx.credentials.CredentialManager
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.GetCredentialProviderConfigurationException
import androidx.credentials.exceptions.GetCredentialUnsupportedException
import androidx.credentials.exceptions.NoCredentialException

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning

import fr.evbeno.ludovive.connectivity.LanServerDiscovery
import fr.evbeno.ludovive.connectivity.ServerEndpoint
import fr.evbeno.ludovive.nearby.GoogleNearbyGestureTransport
import fr.evbeno.ludovive.nfc.NfcContactReader
import fr.evbeno.ludovive.play.GameAccess
import fr.evbeno.ludovive.play.GameResume
import fr.evbeno.ludovive.play.NativeGameActivity

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/** Enveloppe native minimale autour d'un WebView fortement restreint. */
class MainActivity : Activity(), SensorEventListener {
  /**
   * The only WebView. The render-process handler destroys it, so every later use first checks
   * rendererGone.
   */
  internal lateinit var web: WebView
  /**
   * True between onResume and onPause. Bridge connection, Nearby start, peer updates and Google
   * result delivery are all refused while it is false.
   */
  internal var foreground = false
  private lateinit var sensors: SensorManager
  /**
   * Native end of the page channel. Null means no bridge is connected, and at most one port is
   * kept. disconnectBridge closes it and sets it back to null.
   */
  private var port: WebMessagePort? = null
  /**
   * Ticket returned by recovery.begin() for the current load. Delayed probes carry the ticket they
   * started with and stop once a newer load has replaced it.
   */
  private var navigation = 0
  /**
   * Set by the page's "compatibility" message and kept across recreation. The screen-on flag is
   * applied only while the activity is in the foreground.
   */
  private var keepAwake = false
  /**
   * Last URL accepted by SessionNavigation.safeUrl for this server. loadServer reloads it, and it
   * is persisted both in prefs and in the instance state.
   */
  private var resumeUrl: String = SessionNavigation.home
  /**
   * Set only by a main-frame load error. While it is true, the network callback and onResume
   * reload the server instead of reconnecting.
   */
  private var waitingForNetwork = false
  /**
   * Once true, web has been destroyed, and the recovery retry action recreates the whole activity.
   */
  private var rendererGone = false
  private var networkCallback: ConnectivityManager.NetworkCallback? = null
  /**
   * Falls back to "?" when the package has no versionName.
   */
  private val version: String by lazy { packageManager.getPackageInfo(packageName, 0).versionName ?: "?" }
  private var origin = ""
  private var baseUrl = ""
  /**
   * Request code that lets onActivityResult tell the photo chooser result apart from the native
   * game result.
   */
  private val photoRequest = 42
  /**
   * The one outstanding file-chooser callback. Every path answers it once: with the result, or
   * with null on failure, on replacement, or when the activity is destroyed.
   */
  private var pendingPhotos: ValueCallback<Array<Uri>>? = null
  private lateinit var nfc: NfcContactReader
  private lateinit var lan: LanServerDiscovery
  private lateinit var nearby: GoogleNearbyGestureTransport
  private lateinit var credentialManager: CredentialManager
  private lateinit var recovery: WebPageRecovery
  /**
   * URL of the page that asked for Google sign-in. The result is posted only while that exact URL
   * is loaded.
   */
  private var googleRequestPage = ""
  /**
   * Blocks a second concurrent credential request. It also keeps onPause from tearing down the
   * bridge while sign-in is running.
   */
  private var googleInProgress = false
  /**
   * Google result waiting for delivery. It is cleared once posted, or when a different page starts
   * loading.
   */
  private var pendingGoogleResult: JSONObject? = null
  /**
   * "session:device" currently advertised through Nearby. An empty string means Nearby is stopped.
   */
  private var nearbyIdentity = ""
  /**
   * Nearby permissions are requested at most once per activity instance.
   */
  private var nearbyPermissionAsked = false
  /**
   * Session and device remembered while permissions are missing, so onRequestPermissionsResult can
   * start Nearby after a grant.
   */
  private var pendingNearbySession = ""
  private var pendingNearbyDevice = ""
  /**
   * Set when the grant arrives before onResume, which then starts the remembered session.
   */
  private var nearbyGrantPending = false
  /**
   * Its accept methods gate peer counts, NFC receive requests and identity updates. It is reset on
   * every disconnect.
   */
  private val nfcLifecycle = NativeBridgeUpdates()
  /**
   * requestId of the running NFC target scan, or empty when none is running. While it is set, the
   * other NFC paths leave the reader running for the scan.
   */
  private var targetScanRequest = ""
  /**
   * requestId of the running QR scan, or empty. Scanner callbacks answer only while their id still
   * matches.
   */
  private var qrScanRequest = ""

  override fun onCreate(bundle: Bundle?) {
    super.onCreate(bundle)
    baseUrl = ServerEndpoint.restored(getSharedPreferences("navigation", MODE_PRIVATE).getString("serverEndpoint", null))
    resumeUrl = SessionNavigation.safeUrl(
      bundle?.getString("resumeUrl") ?: getSharedPreferences("navigation", MODE_PRIVATE).getString("resumeUrl", null),
      baseUrl,
    ) ?: "$baseUrl/"
    keepAwake = bundle?.getBoolean("keepAwake") ?: false
    nfc = NfcContactReader(this)
    lan = LanServerDiscovery(this)
    nearby = GoogleNearbyGestureTransport(this)
    credentialManager = CredentialManager.create(this)
    // The update is moved to the UI thread, where port and foreground are read. The count is
    // posted only with a live bridge, in the foreground, and when nfcLifecycle accepts it.
    nearby.onPeersChanged { peers ->
      runOnUiThread {
        if (port != null && foreground && nfcLifecycle.acceptPeers(peers.size)) {
          port?.postMessage(WebMessage(JSONObject().put("type", "peers").put("count", peers.size).toString()))
        }
      }
    }
    sensors = getSystemService(SENSOR_SERVICE) as SensorManager
    web = WebView(this).apply {
      settings.javaScriptEnabled = true
      settings.domStorageEnabled = true
      // Appends a "LudoviveAndroid/<versionName>" token to the default user agent, so the server
      // can recognise the app.
      settings.userAgentString = "${settings.userAgentString} LudoviveAndroid/$version"
      // Aucun accès aux fichiers locaux depuis la page.
      settings.allowFileAccess = false
      settings.allowContentAccess = true
      settings.mediaPlaybackRequiresUserGesture = true
      webChromeClient = object : WebChromeClient() {
        // Only pages on the current origin may open the chooser; returning false tells WebView
        // that no chooser was shown. An earlier unanswered callback gets null before it is
        // replaced. If no activity can take the intent, the new callback also gets null and the
        // field is cleared.
        override fun onShowFileChooser(v: WebView, callback: ValueCallback<Array<Uri>>, params: FileChooserParams): Boolean {
          if (!sameOrigin(Uri.parse(v.url ?: ""))) return false
          pendingPhotos?.onReceiveValue(null); pendingPhotos = callback
          val intent = Intent(Intent.ACTION_GET_CONTENT).apply { addCategory(Intent.CATEGORY_OPENABLE); type = "image/*" }
          return try {
            startActivityForResult(Intent.createChooser(intent, "Choisir une photo"), photoRequest); true
          } catch (_: Exception) { pendingPhotos = null; callback.onReceiveValue(null); false }
        }
      }
      webViewClient = object : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
          if (!request.isForMainFrame || sameOrigin(request.url)) return false
          if (request.url.scheme == "https" && request.url.host == "www.partie-publique.example" && request.url.userInfo == null) {
            view.loadUrl(request.url.buildUpon().authority("partie-publique.example").build().toString())
          } else openBrowser(request.url)
          return true
        }

        // Runs at the start of every main-frame load. /play and /kit pages are locked to portrait
        // and go immersive. An accepted URL becomes resumeUrl. A fresh ticket makes older probes
        // stale, and the bridge of the previous page is torn down. A pending Google result
        // survives only when the same URL loads again.
        override fun onPageStarted(view: WebView, url: String, icon: Bitmap?) {
          val destination = Uri.parse(url)
          val play = bridgePage(destination)
          requestedOrientation = if (play) ActivityInfo.SCREEN_ORIENTATION_PORTRAIT else ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
          // play_immersiveFlags is set only on bridge pages; 0 restores the default system UI
          // elsewhere.
          window.decorView.systemUiVisibility = if (play) play_immersiveFlags else 0
          SessionNavigation.safeUrl(url, baseUrl)?.let { resumeUrl = it; getSharedPreferences("navigation", MODE_PRIVATE).edit().putString("resumeUrl", it).apply() }
          waitingForNetwork = false
          navigation = recovery.begin()
          disconnectBridge()
          if (url != googleRequestPage) pendingGoogleResult = null
        }

        // Android donne un signal plus tôt que onPageFinished.
        override fun onPageCommitVisible(view: WebView, url: String) = startPageReadyCheck(url)

        override fun onPageFinished(view: WebView, url: String) {
          val destination = Uri.parse(url)
          // Also called from onPageCommitVisible. readinessTicket makes sure only one polling loop
          // runs per navigation, whichever callback arrives first.
          startPageReadyCheck(url)
          // Bridge and auth pages on the origin start connecting here; connectWhenReady polls by
          // itself until the page is ready.
          if (sameOrigin(destination) && (bridgePage(destination) || authPage(destination))) connectWhenReady(0)
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
          // Subresource failures are ignored. A main-frame failure marks the page as waiting for
          // the network, so a returning network or onResume reloads resumeUrl.
          if (!request.isForMainFrame) return
          waitingForNetwork = true
          recovery.fail(navigation, "Connexion interrompue. Votre partie sera reprise au retour du réseau. (Réseau ${error.errorCode})")
        }

        override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, response: WebResourceResponse) {
          if (!request.isForMainFrame) return
          // Unlike network errors, HTTP errors leave waitingForNetwork false, so nothing reloads
          // automatically.
          recovery.fail(navigation, "Le site ne peut pas ouvrir cette page. Réessayez dans un instant. (HTTP ${response.statusCode})")
          }

        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
          // Ne jamais poursuivre une page après une erreur TLS.
          handler.cancel()
          recovery.fail(navigation, "La connexion sécurisée a échoué. Vérifiez la date du téléphone et réessayez.")
        }

        // Returning true reports the crash as handled, so the app process keeps running. The dead
        // view is detached and destroyed and must not be touched again, which is what rendererGone
        // records.
        override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
          rendererGone = true
          disconnectBridge()
          recovery.removeView(view)
          view.destroy()
          recovery.fail(
            navigation,
            "L'affichage Android s'est arrêté. Réessayez pour le relancer.",
            true,
          )
          return true
        }
      }
      // Downloads are never handled in-app; openBrowser drops any scheme it does not allow.
      setDownloadListener { url, _, _, _, _ -> openBrowser(Uri.parse(url)) }
    }
    val systemWebView = "Android ${Build.VERSION.RELEASE}\nWebView ${WebView.getCurrentWebViewPackage()?.versionName ?: "indisponible"}"
    // The lambdas are: retry, which recreates the activity after renderer loss because web is
    // destroyed, and otherwise stops and reloads; open resumeUrl in a browser; open the system
    // WebView's Play listing; and show the server choice.
    recovery = WebPageRecovery(
      this,
      web,
      "Ludovive $version · $systemWebView",
      { if (rendererGone) recreate() else { web.stopLoading(); loadServer() } },
      { openBrowser(Uri.parse(resumeUrl)) },
      { openBrowser(Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.webview")) },
      { showServerChoice() },
    )
    // Pads the container by the system window insets so the page stays clear of the system bars.
    // The insets are returned unchanged.
    recovery.setOnApplyWindowInsetsListener { view, insets ->
      view.setPadding(insets.systemWindowInsetLeft, insets.systemWindowInsetTop, insets.systemWindowInsetRight, insets.systemWindowInsetBottom)
      insets
    }
    setContentView(recovery)
    // Reprise directe d'une partie native enregistrée pour ce serveur.
    val nativeResume = GameResume.read(application)?.takeIf {
      baseUrl == it.endpoint && resumeUrl == "${it.endpoint}/kit?code=${it.code}"
    }
    if (nativeResume != null) {
      // The web page is not loaded yet; onActivityResult loads it when the native game returns.
      // nativeGamePage stops offerNativeGame from launching it again, and origin is set by hand
      // because loadServer has not run.
      nativeDeferredWeb = true
      nativeGamePage = resumeUrl
      val current = Uri.parse(baseUrl)
      origin = "${current.scheme}://${current.encodedAuthority}"
      startActivityForResult(
        Intent(this, NativeGameActivity::class.java).putExtra("access", nativeResume.json().toString()),
        gameRequest,
      )
    } else {
      loadServer()
    }
    // Resuming at the root, admin or account page also shows the server choice on top of the
    // loading page.
    if (Uri.parse(resumeUrl).path in setOf("/", "/admin", "/compte")) showServerChoice()
    // Reloads when the default network becomes available, but only in the foreground, with a
    // main-frame failure pending and a live renderer.
    val callback = object : ConnectivityManager.NetworkCallback() {
      override fun onAvailable(network: Network) {
        runOnUiThread { if (foreground && waitingForNetwork && !rendererGone && !isDestroyed) loadServer() }
      }
    }
    // If registration throws, networkCallback stays null, so onDestroy has nothing to unregister.
    runCatching {
      getSystemService(ConnectivityManager::class.java).registerDefaultNetworkCallback(callback)
      networkCallback = callback
    }
  }

  override fun onConfigurationChanged(config: Configuration) {
    super.onConfigurationChanged(config)
    // Skipped after renderer loss because the view is destroyed.
    if (!rendererGone) {
      // Recalcule la mise en page du WebView après le changement de configuration.
      web.requestLayout()
      web.invalidate()
    }
    // Insets are requested again so the padding follows the new orientation.
    recovery.requestApplyInsets()
  }

  override fun onSaveInstanceState(out: Bundle) {
    // Read back first in onCreate, ahead of the value stored in prefs.
    out.putString("resumeUrl", resumeUrl)
    out.putBoolean("keepAwake", keepAwake)
    super.onSaveInstanceState(out)
  }

  /**
   * Recomputes origin from baseUrl every time, because selectServer may have changed the server.
   * It tears down the old bridge and takes a new ticket before loading.
   */
  private fun loadServer() {
    val serverUri = Uri.parse(baseUrl)
    origin = "${serverUri.scheme}://${serverUri.encodedAuthority}"
    disconnectBridge()
    navigation = recovery.begin()
    waitingForNetwork = false
    web.loadUrl(resumeUrl)
  }

  private fun selectServer(endpoint: String, createOffline: Boolean = false) {
    lan.stop()
    baseUrl = endpoint
    resumeUrl = "$endpoint${if (createOffline) "/?create=1" else "/"}"
    // Persisted so the next launch restores the same server and page.
    getSharedPreferences("navigation", MODE_PRIVATE).edit()
      .putString("serverEndpoint", endpoint)
      .putString("resumeUrl", resumeUrl)
      .apply()
    loadServer()
  }

  /**
   * Cancelling falls back to the public site when no server is known yet; otherwise it reloads the
   * current one.
   */
  internal fun showServerChoice() {
    lan.stop()
    AlertDialog.Builder(this).setTitle("Où se joue la partie ?")
      .setItems(arrayOf("Wi-Fi local (PC ou NAS)", "partie-publique.example", "Adresse LAN manuelle")) { _, position ->
        when (position) {
          0 -> searchLocalServer()
          1 -> selectServer("https://partie-publique.example")
          else -> enterLocalAddress()
        }
      }
      .setOnCancelListener { if (baseUrl.isBlank()) selectServer("https://partie-publique.example") else loadServer() }
      .show()
  }

  /**
   * Shows a search dialog while LAN discovery runs. The first callback receives a found endpoint
   * and the second means none was found. The cancel listener is removed before each dismiss so
   * that closing the dialog does not reopen the chooser.
   */
  internal fun searchLocalServer(createOffline: Boolean = false) {
    val searchDialog = AlertDialog.Builder(this)
      .setTitle("Recherche sur le Wi-Fi")
      .setMessage("Le téléphone cherche une partie Ludovive sur votre réseau.")
      .setNegativeButton("Adresse manuelle") { _, _ -> lan.stop(); enterLocalAddress(createOffline) }
      .setNeutralButton("Site public") { _, _ -> lan.stop(); selectServer("https://partie-publique.example") }
      .create()
    searchDialog.setOnCancelListener { lan.stop(); showServerChoice() }
    searchDialog.show()
    lan.start(
      { endpoint ->
        if (isDestroyed) return@start
        searchDialog.setOnCancelListener(null); searchDialog.dismiss()
        AlertDialog.Builder(this).setTitle("Partie locale trouvée")
          .setMessage("$endpoint\n\nUtiliser ce serveur sur le Wi-Fi ? Les comptes locaux sont séparés du site public.")
          .setPositiveButton("Ouvrir") { _, _ -> selectServer(endpoint, createOffline) }
          .setNegativeButton("Autre adresse") { _, _ -> enterLocalAddress(createOffline) }
          .show()
      },
      {
        // Also ignored if the user has already left the search dialog, so the not-found prompt
        // does not appear after another choice.
        if (isDestroyed || !searchDialog.isShowing) return@start
        searchDialog.setOnCancelListener(null); searchDialog.dismiss()
        AlertDialog.Builder(this).setTitle("Aucune partie locale trouvée")
          .setMessage("Vérifiez que le PC héberge Ludovive sur le même Wi-Fi. Vous pouvez entrer son adresse LAN.")
          .setPositiveButton("Adresse LAN") { _, _ -> enterLocalAddress(createOffline) }
          .setNegativeButton("Site public") { _, _ -> selectServer("https://partie-publique.example") }
          .show()
      },
    )
  }

  private fun enterLocalAddress(createOffline: Boolean = false) {
    val serverAddress = EditText(this).apply {
      hint = "192.168.1.25:3333"
      inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_URI
      setSingleLine()
    }
    AlertDialog.Builder(this).setTitle("Serveur sur le Wi-Fi")
      .setMessage("Adresse du PC qui héberge la partie. Les deux téléphones doivent être sur le même réseau.")
      .setView(serverAddress)
      .setPositiveButton("Vérifier") { _, _ ->
        val normalized = runCatching { ServerEndpoint.normalize(serverAddress.text.toString()) }.getOrNull()
        if (normalized == null || !ServerEndpoint.isLocalLan(normalized)) {
          AlertDialog.Builder(this).setMessage("Utilisez une adresse IP privée du Wi-Fi, avec son port.")
            .setPositiveButton("Réessayer") { _, _ -> enterLocalAddress(createOffline) }
            .show()
        } else lan.verify(normalized) { valid ->
          if (isDestroyed) return@verify
          if (valid) selectServer(normalized, createOffline)
          else AlertDialog.Builder(this).setMessage("Aucun serveur Ludovive ne répond à $normalized.")
            .setPositiveButton("Réessayer") { _, _ -> enterLocalAddress(createOffline) }
            .setNegativeButton("Site public") { _, _ -> selectServer("https://partie-publique.example") }
            .show()
        }
      }
      .setNegativeButton("Retour") { _, _ -> showServerChoice() }
      .show()
  }

  /**
   * Only https, http and mailto leave the app; any other scheme is dropped silently. If no
   * activity can handle the link, the error is shown on the current ticket.
   */
  private fun openBrowser(uri: Uri) {
    if (uri.scheme !in listOf("https", "http", "mailto")) return
    runCatching {
      startActivity(Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE))
    }.onFailure {
      recovery.fail(navigation, "Aucun navigateur disponible pour ouvrir ce lien.")
    }
  }

  /**
   * Ticket whose readiness loop is already running, so the commit-visible and finished callbacks
   * start it only once.
   */
  private var readinessTicket = -1

  /**
   * Starts only when the WebView is on the current origin, its URL is the same location as the
   * callback URL according to PageReadiness.sameLocation, and no loop exists yet for this ticket.
   */
  private fun startPageReadyCheck(url: String) {
    val current = Uri.parse(web.url ?: "")
    if (sameOrigin(current) && PageReadiness.sameLocation(url, current.toString()) && readinessTicket != navigation) {
      readinessTicket = navigation
      checkPageReady(navigation)
    }
  }

  /**
   * Polls every 500 ms until the readiness flag for the current path is true; unknown paths count
   * as ready once the body has visible text. Polling stops on renderer loss, on destroy, on a
   * newer ticket, or once recovery no longer treats the ticket as pending.
   */
  private fun checkPageReady(ticket: Int) {
    if (rendererGone || isDestroyed || ticket != navigation || !recovery.isPending(ticket)) return
    val current = Uri.parse(web.url ?: "")
    if (!sameOrigin(current)) return
    val probe = when (current.path) {
      "/" -> "window.ludovivePageReady === true"
      "/kit" -> "window.ludoviveReady === true"
      "/play" -> "window.ludoviveReady === true"
      "/admin", "/compte" -> "window.ludovivePageReady === true"
      else -> "Boolean(document.body && document.body.innerText.trim())"
    }
    // The result is JSON text, so a boolean true arrives as the string "true". Once ready,
    // recovery is told, the bridge is attempted and the native game is offered.
    web.evaluateJavascript(probe) { ready ->
      if (rendererGone || isDestroyed || ticket != navigation || !recovery.isPending(ticket)) return@evaluateJavascript
      if (ready == "true") {
        recovery.ready(ticket)
        connectWhenReady(0)
        offerNativeGame(ticket)
      } else web.postDelayed({ checkPageReady(ticket) }, 500)
    }
  }

  /**
   * Last kit URL for which the native game was launched or found unsupported; the same URL is
   * never offered twice.
   */
  private var nativeGamePage = ""
  /**
   * True only while a native game started from onCreate runs before any web page has loaded.
   */
  private var nativeDeferredWeb = false
  /**
   * Request code that identifies the native game result in onActivityResult.
   */
  private val gameRequest = 43

  internal fun sameOrigin(uri: Uri): Boolean = "${uri.scheme}://${uri.encodedAuthority}" == origin

  /**
   * Sur une page /kit, lit l'accès enregistré par la page et ouvre le lecteur natif
   * dès qu'un jeton est disponible ; réessaie tant qu'il manque.
   */
  private fun offerNativeGame(ticket: Int) {
    // Needs a foreground activity, a live renderer, the current ticket, and an origin /kit page
    // not already handled.
    if (!foreground || rendererGone || isDestroyed || ticket != navigation) return
    val page = web.url ?: return
    val destination = Uri.parse(page)
    if (!sameOrigin(destination) || destination.path != "/kit" || page == nativeGamePage) return
    // The code is uppercased and must be 4 to 12 letters or digits, so only those characters are
    // interpolated into the script below.
    val code = destination.getQueryParameter("code")?.uppercase() ?: return
    if (!Regex("[A-Z0-9]{4,12}").matches(code)) return
    // Returns a JSON string. It gives {unsupported:true} for any other game, null when no game is
    // set yet or a pending, urn or contact entry exists, and otherwise code, token and host token.
    // Keys get ":<app-base>" appended when that meta tag is set, and the device token wins over
    // the host token.
    val probe = """(function(){
          const game=document.body.dataset.game;
          if(game && game!=='veillee-des-ombres')return JSON.stringify({unsupported:true});
          if(!game)return null;
          const base=document.querySelector('meta[name="app-base"]')?.content||'';
          const scoped=k=>base?k+':'+base:k;
          const key=scoped('ludovive.kit.$code');
          if(localStorage.getItem(key+'.pending')||localStorage.getItem(key+'.urn')||localStorage.getItem(key+'.contact'))return null;
          let device;try{device=JSON.parse(localStorage.getItem(key)||'null')}catch{}
          const host=localStorage.getItem(scoped('ludovive.hostToken.$code'))||'';
          const token=device?.token||host;
          return token?JSON.stringify({code:'$code',token,hostToken:host}):null;
        })()""".trimIndent()
    // Dropped if the activity left the foreground, a new load began, or the URL changed while the
    // script ran.
    web.evaluateJavascript(probe) { value ->
      if (!foreground || ticket != navigation || web.url != page) return@evaluateJavascript
      val access = runCatching {
        // The script's string is JSON-encoded again by evaluateJavascript, so it is decoded once
        // to get the inner JSON. A null result decodes to a non-String, which gives no access and
        // leads to a retry.
        val decoded = JSONTokener(value).nextValue() as? String ?: return@runCatching null
        val data = JSONObject(decoded)
        // Marks the page as handled with no retry and no native launch; this return leaves the
        // whole callback.
        if (data.optBoolean("unsupported")) {
          nativeGamePage = page
          return@evaluateJavascript
        }
        // The endpoint is added from baseUrl; any exception here also yields null and a retry.
        GameAccess.parse(data.put("endpoint", baseUrl))
      }.getOrNull()
      if (access == null) {
        // Retries every 1800 ms. Only the guards above end the loop: a newer ticket, a page
        // change, losing the foreground, or an access or unsupported result.
        web.postDelayed({ offerNativeGame(ticket) }, 1800)
        return@evaluateJavascript
      }
      nativeGamePage = page
      // The page's JavaScript timers stay paused while the native game runs; onActivityResult
      // resumes them.
      web.pauseTimers()
      startActivityForResult(
        Intent(this, NativeGameActivity::class.java).putExtra("access", access.json().toString()),
        gameRequest,
      )
    }
  }

  /**
   * bridgePage matches any path ending in /play or /kit, on any origin. authPage additionally
   * requires this origin and exactly "/" or "/compte".
   */
  internal fun bridgePage(uri: Uri): Boolean = uri.path?.let { it.endsWith("/play") || it.endsWith("/kit") } == true
  internal fun authPage(uri: Uri): Boolean = sameOrigin(uri) && (uri.path == "/" || uri.path == "/compte")

  /**
   * Polls every 500 ms, for at most 121 attempts (0 to 120), until the page sets ludoviveAuthReady
   * on auth pages or ludoviveReady on bridge pages. It then keeps port 0 and transfers port 1 to
   * the page, addressed to origin. The ticket is captured on the first call and passed through
   * every retry.
   */
  private fun connectWhenReady(attempt: Int, ticket: Int = navigation) {
    if (rendererGone || isDestroyed || ticket != navigation) return
    val current = Uri.parse(web.url ?: "")
    val autoAuth = authPage(current)
    if (attempt > 120 || port != null || !foreground || !sameOrigin(current) || (!bridgePage(current) && !autoAuth)) return
    val readyState = if (autoAuth) "Boolean(window.ludoviveAuthReady)" else "Boolean(window.ludoviveReady)"
    web.evaluateJavascript(readyState) { ready ->
      if (rendererGone || isDestroyed || ticket != navigation || !PageReadiness.sameLocation(current.toString(), web.url ?: "")) return@evaluateJavascript
      if (ready != "true") { web.postDelayed({ connectWhenReady(attempt + 1, ticket) }, 500); return@evaluateJavascript }
      // Checked again because another loop may have connected, or the activity may have paused,
      // while the probe was running.
      if (port != null || !foreground) return@evaluateJavascript
      val channel = web.createWebMessageChannel()
      port = channel[0]
      channel[0].setWebMessageCallback(object : WebMessagePort.WebMessageCallback() {
        override fun onMessage(port: WebMessagePort, message: WebMessage) {
          // Messages that are not JSON objects are ignored; commands run on the UI thread.
          val command = runCatching { JSONObject(message.data ?: "") }.getOrNull() ?: return
          runOnUiThread {
            when (command.optString("type")) {
              "nfcTransmit" -> nfc.transmit(command.optString("data")) { error ->
                this@MainActivity.port?.postMessage(WebMessage(JSONObject().put("type", "nfcError").put("error", error).toString()))
              }
              "nfcReceive" -> {
                // Enabling is ignored unless nfcLifecycle accepts this identity now or a target
                // scan is waiting with NFC on. Disabling keeps the reader running for such a scan.
                val on = command.optBoolean("enabled")
                val receiveReady = nfcLifecycle.acceptReceive(command.optJSONObject("identity")?.toString().orEmpty(), SystemClock.elapsedRealtime())
                val waitingTarget = targetScanRequest.isNotBlank() && nfc.isEnabled
                if (on && !receiveReady && !waitingTarget) return@runOnUiThread
                if (on) nfc.start { data ->
                  val contact = runCatching { JSONObject(data) }.getOrNull()
                  // Only payloads typed "contact" are forwarded to the page.
                  if (contact?.optString("type") == "contact")
                    this@MainActivity.port?.postMessage(WebMessage(contact.toString()))
                } else if (!waitingTarget) nfc.stop()
              }
              "capabilities" -> publishCapabilities()
              "nearbySession" -> updateContact(command)
              "nearbyStop" -> stopNearby()
              "googleSignIn" -> startGoogleSignIn(command)
              "nfcTarget" -> startTargetScan(command)
              "nfcTargetStop" -> if (nfc.stopTargetSelection()) {
                targetScanRequest = ""; nfc.stop()
              }
              "qrScan" -> startQrScan(command)
              "compatibility" -> {
                // Echoes the page's "unavailable" list, or an empty array, as nearbyUnavailable,
                // then applies keep-awake from "embedded".
                val capabilities = JSONObject()
                  .put("type", "capabilities")
                  .put("nearbyUnavailable", command.optJSONArray("unavailable") ?: JSONArray())
                  .toString()
                this@MainActivity.port?.postMessage(WebMessage(capabilities))
                setKeepAwake(command.optBoolean("embedded"))
              }
              else -> WebBridgeCallback(this@MainActivity).onMessage(port, message)
            }
          }
        }
      })
      // The message name tells the page which kind of bridge it received; delivery is limited to
      // origin.
      web.postWebMessage(WebMessage(if (autoAuth) "ludovive.auth" else "ludovive.native", arrayOf(channel[1])), Uri.parse(origin))
      // Bridge pages get capabilities at once; auth pages get any pending Google result 100 ms
      // later.
      if (!autoAuth) publishCapabilities()
      if (autoAuth) web.postDelayed({ deliverGoogleResult() }, 100)
    }
  }

  /**
   * Checks requestId first because every answer carries it; a malformed id is dropped without
   * reply. Sign-in works only with the public site and a client id shaped like a Google OAuth
   * client id. A request made while another is running gets no answer.
   */
  internal fun startGoogleSignIn(command: JSONObject) {
    val clientId = command.optString("clientId")
    val requestId = command.optString("requestId")
    if (!Regex("[A-Za-z0-9-]{8,64}").matches(requestId)) return
    googleRequestPage = web.url ?: ""
    if (baseUrl != "https://partie-publique.example") {
      finishGoogle(requestId, null, "La connexion Google nécessite partie-publique.example. Changez de serveur pour continuer.")
      return
    }
    if (!Regex("[0-9]+-[a-z0-9]+\\.apps\\.googleusercontent\\.com").matches(clientId)) {
      finishGoogle(requestId, null, "La connexion Google n'est pas configurée sur ce serveur.")
      return
    }
    if (googleInProgress) return
    googleInProgress = true
    val option = GetSignInWithGoogleOption.Builder(clientId).build()
    val request = GetCredentialRequest.Builder().addCredentialOption(option).build()
    // The result is handled on the main executor, with no cancellation signal.
    credentialManager.getCredentialAsync(this, request, null, mainExecutor, object : CredentialManagerCallback<GetCredentialResponse, GetCredentialException> {
      override fun onResult(result: GetCredentialResponse) {
        val token = runCatching {
          val credential = result.credential
          // Only a Google ID token credential is accepted; any other credential or a parse failure
          // gives a null token, which is reported as an error.
          check(credential is CustomCredential && credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL)
          GoogleIdTokenCredential.createFrom(credential.data).idToken
        }.getOrNull()
        finishGoogle(requestId, token, if (token == null) "Google n'a pas renvoyé de compte utilisable." else null)
      }

      override fun onError(error: GetCredentialException) {
        val reason = when (error) {
          is GetCredentialCancellationException -> "Connexion Google interrompue. Réessayez après avoir choisi un compte."
          is NoCredentialException -> "Aucun compte Google disponible sur ce téléphone. Ajoutez-en un dans Android."
          is GetCredentialProviderConfigurationException -> "Services Google Play n'est pas configuré sur ce téléphone. Mettez-le à jour."
          is GetCredentialUnsupportedException -> "Ce téléphone ne prend pas en charge la connexion Google. Utilisez votre e-mail."
          else -> "Connexion Google impossible (${error.javaClass.simpleName}). Réessayez ou utilisez votre e-mail."
        }
        finishGoogle(requestId, null, reason)
      }
    })
  }

  /**
   * The result is stored before delivery, so it survives when the page cannot receive it yet;
   * onResume and a new auth connection try again.
   */
  private fun finishGoogle(requestId: String, token: String?, error: String? = null) {
    googleInProgress = false
    pendingGoogleResult = JSONObject().put("type", "googleResult").put("requestId", requestId).apply {
      if (token != null) put("credential", token) else put("error", error ?: "Connexion Google indisponible.")
    }
    deliverGoogleResult()
  }

  /**
   * Posted only in the foreground, on the requesting URL, on an auth page, with a port open. It is
   * cleared only after posting, so later attempts can still deliver it.
   */
  private fun deliverGoogleResult() {
    val result = pendingGoogleResult ?: return
    if (!foreground || web.url != googleRequestPage || !authPage(Uri.parse(web.url ?: ""))) return
    val channel = port ?: return
    channel.postMessage(WebMessage(result.toString()))
    pendingGoogleResult = null
  }

  private fun publishCapabilities() {
    val adapter = NfcAdapter.getDefaultAdapter(this)
    // "nfc" needs an adapter, host card emulation support and the adapter switched on;
    // "nfcSupported" ignores whether it is switched on. "motion" reflects the same rotation sensor
    // that onResume registers.
    val nfcSupported = adapter != null && packageManager.hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION)
    port?.postMessage(WebMessage(JSONObject()
      .put("type", "capabilities")
      .put("nfc", nfcSupported && adapter?.isEnabled == true)
      .put("nfcSupported", nfcSupported)
      .put("nfcEnabled", adapter?.isEnabled == true)
      .put("motion", sensors.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR) != null)
      .put("qr", true)
      .toString()))
  }

  /**
   * Falls back to the wireless settings screen when the NFC screen cannot open; a second failure
   * is ignored.
   */
  internal fun openNfcSettings() {
    val intent = Intent(Settings.ACTION_NFC_SETTINGS)
    runCatching { startActivity(intent) }.onFailure { runCatching { startActivity(Intent(Settings.ACTION_WIRELESS_SETTINGS)) } }
  }

  internal fun updateContact(command: JSONObject) {
    // Repeated identities are dropped through nfcLifecycle. A valid session code with a device id
    // starts Nearby; anything else stops it.
    if (!nfcLifecycle.acceptIdentity(command.toString(), SystemClock.elapsedRealtime())) return
    val session = command.optString("sessionCode").uppercase()
    val device = command.optString("deviceId")
    if (session.matches(Regex("[A-Z0-9]{4,12}")) && device.isNotBlank()) startNearby(session, device) else stopNearby()
    val preferences = getSharedPreferences("ludovive-device", MODE_PRIVATE)
    val participant = command.optString("participantId")
    val urn = command.optJSONObject("urn")
    val handoff = command.optJSONObject("handoff")
    // Identité publiée : preuve d'urne si elle est valide, sinon le participant.
    val identity = when {
      // An urn proof is published only with an alphanumeric actionId, a numeric context and a
      // 64-character lowercase hex proof; for example, uppercase hex falls through to the
      // participant target. A null identity removes the stored key.
      session.isNotBlank() && urn != null &&
        Regex("[a-zA-Z0-9]+").matches(urn.optString("actionId")) &&
        Regex("[0-9]+").matches(urn.optString("context")) &&
        Regex("[0-9a-f]{64}").matches(urn.optString("proof")) ->
        JSONObject().put("type", "urn").put("sessionCode", session).put("actionId", urn.optString("actionId"))
          .put("context", urn.optString("context")).put("proof", urn.optString("proof")).toString()
      session.isNotBlank() && participant.isNotBlank() ->
        JSONObject().put("type", "target").put("source", "nfc-phone").put("sessionCode", session).put("participantId", participant).toString()
      else -> null
    }
    // The published identity expires 300,000 ms, that is five minutes, after now.
    preferences.edit().putString("publicIdentity", identity)
      .putLong("identityExpiresAt", System.currentTimeMillis() + 300_000).apply()
    // A handoff stops NFC reading and stores the contact for 120,000 ms, then skips the receive
    // logic.
    if (handoff != null) {
      nfc.stop()
      val contact = JSONObject()
        .put("type", "contact")
        .put("sessionCode", command.optString("sessionCode"))
        .put("sourceDeviceId", command.optString("deviceId"))
        .put("handoff", handoff)
      preferences.edit().putString("contact", contact.toString()).putLong("contactExpiresAt", System.currentTimeMillis() + 120_000).apply()
      return
    }
    // Without a handoff, any older contact is erased. A running target scan keeps ownership of
    // NFC.
    preferences.edit().remove("contact").remove("contactExpiresAt").apply()
    if (targetScanRequest.isNotBlank()) return
    if (command.optBoolean("receiving")) {
      nfc.start { data ->
        val contact = runCatching { JSONObject(data) }.getOrNull()
        if (contact?.optString("type") == "contact") port?.postMessage(WebMessage(contact.toString()))
      }
    } else nfc.stop()
  }

  /**
   * Allows one scan at a time. The session code must already be uppercase; "ab12" is rejected
   * here, although updateContact would uppercase it. Replies of the wrong type or for another
   * session are ignored while the scan continues.
   */
  internal fun startTargetScan(command: JSONObject) {
    val requestId = command.optString("requestId")
    val session = command.optString("sessionCode")
    if (targetScanRequest.isNotBlank() || !requestId.matches(Regex("[A-Za-z0-9-]{8,64}")) || !session.matches(Regex("[A-Z0-9]{4,12}"))) return
    targetScanRequest = requestId
    nfc.startTargetSelection { data ->
      if (targetScanRequest != requestId) return@startTargetSelection
      val response = runCatching { JSONObject(data) }.getOrNull()
      if (response != null && response.optString("type") in listOf("target", "urn") && response.optString("sessionCode") == session) {
        targetScanRequest = ""
        nfc.stop()
        port?.postMessage(WebMessage(response.put("requestId", requestId).toString()))
      }
    }
    // After 12,000 ms a scan that is still unanswered is stopped and reported as a timeout; an
    // answered or cancelled scan no longer matches and stays silent.
    web.postDelayed({
      if (targetScanRequest == requestId) {
        targetScanRequest = ""; nfc.stop()
        port?.postMessage(WebMessage(JSONObject().put("type", "targetScanError").put("requestId", requestId).put("reason", "timeout").toString()))
      }
    }, 12_000)
  }

  /**
   * Allows one scan at a time. Each outcome is posted only if the request is still current
   * (disconnectBridge clears it), and then the id is cleared. A missing raw value is sent as an
   * empty string.
   */
  internal fun startQrScan(command: JSONObject) {
    val requestId = command.optString("requestId")
    if (qrScanRequest.isNotBlank() || !requestId.matches(Regex("[A-Za-z0-9-]{8,64}"))) return
    qrScanRequest = requestId
    val options = GmsBarcodeScannerOptions.Builder()
      .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
      .build()
    GmsBarcodeScanning.getClient(this, options).startScan()
      .addOnSuccessListener { barcode ->
        if (qrScanRequest == requestId) port?.postMessage(WebMessage(JSONObject().put("type", "qrScan").put("requestId", requestId).put("value", barcode.rawValue ?: "").toString()))
        qrScanRequest = ""
      }
      .addOnCanceledListener {
        if (qrScanRequest == requestId) port?.postMessage(WebMessage(JSONObject().put("type", "qrScanError").put("requestId", requestId).put("reason", "cancelled").toString()))
        qrScanRequest = ""
      }
      .addOnFailureListener {
        if (qrScanRequest == requestId) port?.postMessage(WebMessage(JSONObject().put("type", "qrScanError").put("requestId", requestId).put("reason", "unavailable").toString()))
        qrScanRequest = ""
      }
  }

  /**
   * API 33 and later use NEARBY_WIFI_DEVICES instead of fine location; 31 and 32 add the Bluetooth
   * runtime permissions to fine location; 29 and 30 need fine location; older versions need coarse
   * location.
   */
  private fun nearbyPermissions(): Array<String> = when {
    Build.VERSION.SDK_INT >= 33 -> arrayOf(
      Manifest.permission.BLUETOOTH_SCAN,
      Manifest.permission.BLUETOOTH_CONNECT,
      Manifest.permission.BLUETOOTH_ADVERTISE,
      Manifest.permission.NEARBY_WIFI_DEVICES,
    )
    Build.VERSION.SDK_INT >= 31 -> arrayOf(
      Manifest.permission.BLUETOOTH_SCAN,
      Manifest.permission.BLUETOOTH_CONNECT,
      Manifest.permission.BLUETOOTH_ADVERTISE,
      Manifest.permission.ACCESS_FINE_LOCATION,
    )
    Build.VERSION.SDK_INT >= 29 -> arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
    else -> arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION)
  }

  /**
   * A repeat for the same "session:device" does nothing. Missing permissions are requested once
   * with code 41, and a grant restarts this call. A new identity stops the old session first, and
   * a failure to start rolls back to stopped.
   */
  private fun startNearby(session: String, device: String) {
    if (!foreground) return
    val identity = "$session:$device"
    if (nearbyIdentity == identity) return
    val missing = nearbyPermissions().filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
    if (missing.isNotEmpty()) {
      pendingNearbySession = session; pendingNearbyDevice = device
      if (!nearbyPermissionAsked) {
        nearbyPermissionAsked = true
        requestPermissions(missing.toTypedArray(), 41)
      }
      return
    }
    stopNearby()
    nearbyIdentity = identity
    runCatching {
      nearby.startAdvertising(session, device)
      nearby.startDiscovery(session)
    }.onFailure { stopNearby() }
  }

  private fun stopNearby() {
    // Makes repeated stops harmless, including every disconnectBridge call.
    if (nearbyIdentity == "") return
    nearbyIdentity = ""
    nearby.stop()
  }

  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grants: IntArray) {
    super.onRequestPermissionsResult(requestCode, permissions, grants)
    // Restarts Nearby only when every requested permission was granted and a session is still
    // remembered. A grant that arrives before onResume is started there.
    if (requestCode == 41 && grants.isNotEmpty() && grants.all { it == PackageManager.PERMISSION_GRANTED } &&
      pendingNearbySession.isNotBlank() && pendingNearbyDevice.isNotBlank()
    ) if (foreground) startNearby(pendingNearbySession, pendingNearbyDevice) else nearbyGrantPending = true
  }

  @Deprecated("Activity result callback")
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    // A returning native game resumes the page timers if the WebView is alive. When the game was
    // launched from onCreate, the web page is loaded now.
    if (requestCode == gameRequest && !rendererGone) web.resumeTimers()
    if (requestCode == gameRequest && nativeDeferredWeb) { nativeDeferredWeb = false; loadServer() }
    if (requestCode != photoRequest) return
    // parseResult gives null on cancellation, so the page's chooser is always answered.
    pendingPhotos?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data))
    pendingPhotos = null
  }

  private fun disconnectBridge() {
    // Clearing the request ids makes any late NFC, QR or timeout callback see a mismatch and stay
    // silent. The stored identity, contact and transmission are erased so nothing outlives the page.
    targetScanRequest = ""
    qrScanRequest = ""
    port?.close(); port = null
    nfcLifecycle.reset(); nfc.stop(); stopNearby()
    getSharedPreferences("ludovive-device", MODE_PRIVATE).edit().remove("transmit")
      .remove("contact").remove("contactExpiresAt").remove("publicIdentity").remove("identityExpiresAt").apply()
  }

  internal fun setKeepAwake(enabled: Boolean) {
    keepAwake = enabled
    // The flag is added only in the foreground; onResume adds it again when keepAwake is set.
    if (enabled && foreground) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
  }

  override fun onResume() {
    super.onResume()
    foreground = true
    if (nearbyGrantPending) { nearbyGrantPending = false; startNearby(pendingNearbySession, pendingNearbyDevice) }
    if (keepAwake) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    if (!rendererGone) {
      web.onResume()
      // Reloads if a network failure is pending, otherwise reconnects. Capabilities are published
      // again because the NFC state can change while the activity is away.
      if (waitingForNetwork) loadServer() else connectWhenReady(0)
      publishCapabilities()
      deliverGoogleResult()
    }
    // The rotation sensor is registered on every resume and unregistered in onPause.
    sensors.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR)?.let { sensors.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME) }
  }

  override fun onPause() {
    foreground = false
    lan.stop()
    window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    sensors.unregisterListener(this)
    // The bridge is kept while Google sign-in runs, so the page channel survives a pause caused by
    // the account picker.
    if (!googleInProgress) disconnectBridge()
    if (!rendererGone) web.onPause()
    super.onPause()
  }

  override fun onDestroy() {
    lan.stop()
    networkCallback?.let {
      runCatching { getSystemService(ConnectivityManager::class.java).unregisterNetworkCallback(it) }
    }
    // An open chooser is answered with null before teardown; web is destroyed here only if the
    // renderer handler has not already done so.
    pendingPhotos?.onReceiveValue(null)
    pendingPhotos = null
    recovery.dispose()
    disconnectBridge()
    if (!rendererGone) web.destroy()
    super.onDestroy()
  }

  @Deprecated("Activity back callback")
  override fun onBackPressed() {
    // Goes back through the WebView history before leaving the activity.
    if (!rendererGone && web.canGoBack()) web.goBack() else super.onBackPressed()
  }

  /**
   * Sensor timestamp, in nanoseconds, of the last sample sent.
   */
  private var lastSample = 0L

  override fun onSensorChanged(event: SensorEvent) {
    // Drops events less than 50,000,000 ns (50 ms) after the last one sent, so at most about 20
    // per second go out, and only with a bridge on a /play or /kit page.
    if (event.timestamp - lastSample < 50_000_000 || port == null || !bridgePage(Uri.parse(web.url ?: ""))) return
    lastSample = event.timestamp
    val matrix = FloatArray(9)
    val rotation = FloatArray(3)
    SensorManager.getRotationMatrixFromVector(matrix, event.values)
    SensorManager.getOrientation(matrix, rotation)
    // The last row of the rotation matrix is the world up axis in device coordinates. The pitch is
    // 0° lying flat face-up and −90° held upright in portrait, while "angle" is the roll from
    // getOrientation in degrees.
    val gravityAlongScreen = -matrix[7]
    val gravityTowardUser = matrix[8]
    val pitch = Math.toDegrees(kotlin.math.atan2(gravityAlongScreen.toDouble(), gravityTowardUser.toDouble()))
    port?.postMessage(WebMessage(JSONObject().put("type", "orientation").put("angle", Math.toDegrees(rotation[2].toDouble())).put("pitch", pitch).toString()))
  }

  /**
   * Accuracy changes are not used.
   */
  override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

  /**
   * Raw system UI visibility value set in onPageStarted on bridge pages and replaced by 0 on every
   * other page.
   */
  private companion object { const val play_immersiveFlags = 5894 }
}
