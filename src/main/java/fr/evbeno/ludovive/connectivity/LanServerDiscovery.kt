/*
 * Searches the local network for a Ludovive server over DNS-SD, resolves each matching service to
 * an IPv4 HTTP endpoint, and accepts the first one whose health check succeeds, or reports an end
 * after four seconds. start always calls stop first, checks for Wi-Fi, takes the multicast lock,
 * and registers the listener. The active flag and the main-thread Handler are shared by all
 * callbacks, so results that arrive after stop do nothing. verify runs the same health check for a
 * given endpoint outside any search.
 */
package fr.evbeno.ludovive.connectivity

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.URL

class LanServerDiscovery(context: Context) {
    private val manager = context.getSystemService(Context.NSD_SERVICE) as NsdManager
    private val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    /**
     * The lock is not reference counted, so the single release in stop frees it however often
     * acquire ran.
     */
    private val multicastLock = (context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager)
        .createMulticastLock("ludovive-discovery")
        .apply { setReferenceCounted(false) }
    /**
     * Found results and the timeout run on the main thread; the timeout is posted with this object
     * as its token so stop can remove it.
     */
    private val main = Handler(Looper.getMainLooper())
    private var active = false
    private var listener: NsdManager.DiscoveryListener? = null

    fun start(onFound: (String) -> Unit, onFinished: () -> Unit) {
        // Clears any earlier listener, timeout and lock before a new search begins.
        stop()
        // Without any Wi-Fi network, onFinished is called at once and no search starts.
        val onWifi = connectivity.allNetworks.any { network ->
            connectivity.getNetworkCapabilities(network)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
        }
        if (!onWifi) {
            onFinished()
            return
        }

        active = true
        multicastLock.acquire()
        val newListener = object : NsdManager.DiscoveryListener {
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) = finish(onFinished)
            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) = Unit
            override fun onDiscoveryStarted(serviceType: String) = Unit
            override fun onDiscoveryStopped(serviceType: String) = Unit
            override fun onServiceLost(serviceInfo: NsdServiceInfo) = Unit

            override fun onServiceFound(serviceInfo: NsdServiceInfo) {
                // Skips services of other types and results that arrive after the search has
                // ended.
                if (!active || !serviceInfo.serviceType.startsWith("_ludovive._tcp")) return
                // If resolveService throws, that service is skipped instead of ending the search.
                runCatching {
                    manager.resolveService(serviceInfo, object : NsdManager.ResolveListener {
                        override fun onResolveFailed(info: NsdServiceInfo, errorCode: Int) = Unit
                        override fun onServiceResolved(info: NsdServiceInfo) {
                            val host = info.host as? Inet4Address ?: return
                            val endpoint = "http://${host.hostAddress}:${info.port}"
                            // The health check does network I/O, so it runs on its own thread
                            // rather than the main one.
                            Thread {
                                if (isLudoviveServer(endpoint)) main.post {
                                    // Checked again on the main thread: the timeout or an earlier
                                    // server may already have ended the search, so only the first
                                    // confirmed endpoint is reported.
                                    if (active) {
                                        stop()
                                        onFound(endpoint)
                                    }
                                }
                            }.start()
                        }
                    })
                }
            }
        }
        listener = newListener
        try {
            manager.discoverServices("_ludovive._tcp.", NsdManager.PROTOCOL_DNS_SD, newListener)
        } catch (_: Exception) {
            finish(onFinished)
            return
        }
        // This is the timeout. If the search already ended, finish() does nothing, and stop()
        // removes it so that it cannot end a later search.
        main.postDelayed({ finish(onFinished) }, this, 4_000)
    }

    private fun finish(onFinished: () -> Unit) {
        // Makes sure onFinished runs only for a search that is still active.
        if (!active) return
        stop()
        onFinished()
    }

    fun stop() {
        active = false
        // Errors from stopServiceDiscovery are ignored, so stop can be called when discovery never
        // started.
        listener?.let { runCatching { manager.stopServiceDiscovery(it) } }
        listener = null
        // Removes the pending timeout so it cannot end a later search.
        main.removeCallbacksAndMessages(this)
        if (multicastLock.isHeld) multicastLock.release()
    }

    /**
     * Runs the check on a background thread and delivers the result on the main thread, whether or
     * not a search is running.
     */
    fun verify(endpoint: String, callback: (Boolean) -> Unit) {
        Thread {
            val valid = isLudoviveServer(endpoint)
            main.post { callback(valid) }
        }.start()
    }

    /**
     * Returns true only for an HTTP 200 reply whose JSON "service" field equals "ludovive-server";
     * any exception, such as a timeout or invalid JSON, gives false.
     */
    private fun isLudoviveServer(endpoint: String): Boolean = try {
        val connection = URL("$endpoint/health").openConnection() as HttpURLConnection
        // Limits connecting and reading to 1.2 seconds each, so a silent host fails quickly.
        connection.connectTimeout = 1_200
        connection.readTimeout = 1_200
        try {
            if (connection.responseCode != 200) return false
            val body = connection.inputStream.bufferedReader().use { it.readText() }
            JSONObject(body).optString("service") == "ludovive-server"
        } finally {
            // Also runs when a status other than 200 returns early.
            connection.disconnect()
        }
    } catch (_: Exception) {
        false
    }
}
