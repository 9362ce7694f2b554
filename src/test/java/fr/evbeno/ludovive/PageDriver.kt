package fr.evbeno.ludovive

import android.os.Looper
import android.webkit.WebMessage
import android.webkit.WebView
import android.webkit.WebViewClient
import com.google.mlkit.common.internal.MlKitInitProvider
import com.google.mlkit.common.sdkinternal.MlKitContext
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.fakes.RoboWebMessagePort
import org.robolectric.util.ReflectionHelpers

/** Plays the page in MainActivity's WebView: starts it ([saved] in prefs "navigation"), answers probes, talks on the port. */
class PageDriver(saved: Map<String, String> = emptyMap()) {
    val controller: ActivityController<MainActivity>
    init {
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("navigation", 0).edit()
        saved.forEach { (key, value) -> prefs.putString(key, value) }
        prefs.commit()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }
    val activity: MainActivity get() = controller.get()
    val web: WebView get() = activity.web
    val shadow get() = shadowOf(web)
    val client: WebViewClient get() = shadow.webViewClient

    /** The page's end of the last channel the app opened. */
    val page: RoboWebMessagePort? get() = shadow.createdPorts.lastOrNull()?.get(1)

    /** Reports [url] (default: the loaded one) started and became visible. */
    fun open(url: String? = null) {
        val target = url ?: web.url!!
        if (url != null) web.loadUrl(url)
        client.onPageStarted(web, target, null)
        client.onPageCommitVisible(web, target)
        idle()
    }

    /** Answers the last script the app evaluated with [value]; returns the script. */
    fun answer(value: String?): String {
        val script = shadow.lastEvaluatedJavascript
        val callback = shadow.lastEvaluatedJavascriptCallback ?: error("no script waiting")
        ReflectionHelpers.setField(shadow, "lastEvaluatedJavascriptCallback", null)
        callback.onReceiveValue(value)
        idle()
        return script
    }

    /** Opens [url] as a ready page and answers the bridge probe (not on /kit: its game probe comes first). */
    fun connect(url: String? = null): PageDriver {
        open(url)
        answer("true") // page readiness
        answer("true") // bridge readiness
        return this
    }

    fun post(command: String) {
        page!!.postMessage(WebMessage(command))
        idle()
    }

    /** What the app posted to the page, oldest first. */
    fun received(): List<JSONObject> = page?.receivedMessages.orEmpty().map(::JSONObject)

    fun last(type: String): JSONObject? = received().lastOrNull { it.optString("type") == type }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()
}

/** ML Kit starts from its manifest provider, which Android creates once a process and Robolectric never: tests that scan create it. */
fun startMlKit() {
    if (runCatching { MlKitContext.getInstance() }.isFailure) Robolectric.setupContentProvider(MlKitInitProvider::class.java)
}

/** Idles the main looper until [done] holds, for at most 10 s, while the stand-ins answer on their own threads. */
fun await(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
