/*
 * Dispatches JSON messages from a WebMessagePort to MainActivity. Each message is first checked
 * against the WebView's current URL and the activity's foreground flag, then parsed and routed by
 * its type field. Server selection and sign-in also require authPage, and scanning and NFC
 * settings require bridgePage. Identity and keepAwake pass with only the first check.
 */
package fr.evbeno.ludovive

import android.net.Uri
import android.webkit.WebMessage
import android.webkit.WebMessagePort
import org.json.JSONObject

/** Handles page messages only while the activity is in the foreground on its own origin. */
class WebBridgeCallback(
    private val activity: MainActivity,
) : WebMessagePort.WebMessageCallback() {
    override fun onMessage(
        port: WebMessagePort,
        message: WebMessage,
    ) {
        val pageUri = Uri.parse(activity.web.url ?: "")
        if (!activity.sameOrigin(pageUri) || !activity.foreground) return

        // Malformed JSON is dropped silently. A null payload parses as an empty object, whose
        // missing type matches no branch.
        val data = runCatching { JSONObject(message.data ?: "{}") }.getOrNull() ?: return
        when (data.optString("type")) {
            "selectServer" -> if (activity.authPage(pageUri)) {
                if (data.optString("purpose") == "hostLocal") {
                    activity.searchLocalServer(true)
                } else {
                    activity.showServerChoice()
                }
            }
            "googleSignIn" -> if (activity.authPage(pageUri)) {
                activity.startGoogleSignIn(data)
            }
            "identity" -> activity.updateContact(data)
            "scanQr" -> if (activity.bridgePage(pageUri)) {
                activity.startQrScan(data)
            }
            "scanTarget" -> if (activity.bridgePage(pageUri)) {
                activity.startTargetScan(data)
            }
            "openNfcSettings" -> if (activity.bridgePage(pageUri)) {
                activity.openNfcSettings()
            }
            "keepAwake" -> activity.setKeepAwake(data.optBoolean("enabled"))
        }
    }
}
