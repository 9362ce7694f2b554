package fr.evbeno.ludovive

import android.os.Looper
import android.webkit.WebMessage
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.fakes.RoboWebMessagePort
import org.robolectric.util.ReflectionHelpers

/**
 * Plays the page side of MainActivity's WebView under Robolectric: starts the activity (with
 * [saved] put first in the "navigation" preferences), tells it a page loaded, answers its
 * JavaScript probes, and talks on the page's end of the bridge channel.
 */
class PageDriver(saved: Map<String, String> = emptyMap()) {
    val controller: ActivityController<MainActivity>
    init {
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("navigation", 0).edit()
        saved.forEach { (key, value) -> prefs.putString(key, value) }
        prefs.commit()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }
    val activity: MainActivity get() = controller.get()
    val web get() = shadowOf(activity.web)

    /** The page's end of the last channel the app opened, or null before any. */
    val page: RoboWebMessagePort? get() = web.createdPorts.lastOrNull()?.get(1)

    /** Navigates to [url] (the one loaded when null) and reports it started and became visible. */
    fun open(url: String? = null) {
        val target = url ?: activity.web.url!!
        if (url != null) activity.web.loadUrl(url)
        web.webViewClient.onPageStarted(activity.web, target, null)
        web.webViewClient.onPageCommitVisible(activity.web, target)
        idle()
    }

    /** Gives [value] as the answer to the last script the app evaluated and returns that script. */
    fun answer(value: String?): String {
        val script = web.lastEvaluatedJavascript
        val callback = web.lastEvaluatedJavascriptCallback ?: error("no script waiting")
        ReflectionHelpers.setField(web, "lastEvaluatedJavascriptCallback", null)
        callback.onReceiveValue(value)
        idle()
        return script
    }

    /** Opens [url] as a ready page and answers the bridge probe, so the channel is connected (not for /kit, whose game probe comes between). */
    fun connect(url: String? = null): PageDriver {
        open(url)
        answer("true") // page readiness
        answer("true") // bridge readiness
        return this
    }

    /** Posts [command] from the page. */
    fun post(command: String) {
        page!!.postMessage(WebMessage(command))
        idle()
    }

    /** Everything the app posted on the page's port, oldest first. */
    fun received(): List<JSONObject> = page?.receivedMessages.orEmpty().map(::JSONObject)

    fun last(type: String): JSONObject? = received().lastOrNull { it.optString("type") == type }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
