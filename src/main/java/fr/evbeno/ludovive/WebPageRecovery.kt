/*
 * Stacks a full-screen WebView, a hidden scrollable error panel and a thin top progress bar, and
 * tracks one load at a time with a generation ticket. The caller calls begin for each load and
 * passes the returned ticket to ready or fail. Calls with an older ticket are ignored, so late
 * callbacks from an abandoned load cannot change the view.
 */
package fr.evbeno.ludovive

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView

/** Hosts the WebView with a delayed loading bar and an error panel offering recovery actions. */
class WebPageRecovery(
    context: Context,
    web: WebView,
    diagnostic: String,
    retry: () -> Unit,
    openSite: () -> Unit,
    updateWebView: () -> Unit,
    chooseServer: () -> Unit = {},
) : FrameLayout(context) {
    // Posting on the main looper keeps the runnables' view changes on the UI thread.
    private val handler = Handler(Looper.getMainLooper())
    private val panel = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        setPadding(dp(28), dp(28), dp(28), dp(28))
        setBackgroundColor(Color.rgb(247, 247, 243))
    }
    private val title = TextView(context).apply {
        textSize = 26f
        gravity = Gravity.CENTER
        setTextColor(Color.rgb(28, 40, 33))
    }
    private val message = TextView(context).apply {
        textSize = 17f
        gravity = Gravity.CENTER
        setPadding(0, dp(16), 0, dp(16))
    }
    private val loading = ProgressBar(
        context,
        null,
        android.R.attr.progressBarStyleHorizontal,
    ).apply {
        isIndeterminate = true
        contentDescription = "Chargement"
        visibility = GONE
    }
    private val errorScroll = ScrollView(context).apply {
        isFillViewport = true
        visibility = GONE
    }
    private val retryButton = Button(context).apply {
        text = "Réessayer"
        setOnClickListener { retry() }
    }
    private val browserButton = Button(context).apply {
        text = "Ouvrir le site"
        setOnClickListener { openSite() }
    }
    private val serverButton = Button(context).apply {
        text = "Changer de serveur"
        setOnClickListener { chooseServer() }
    }
    private val updateButton = Button(context).apply {
        text = "Mettre à jour WebView"
        setOnClickListener { updateWebView() }
    }
    private var showLoading: Runnable? = null
    private var timeout: Runnable? = null
    private var generation = 0
    // True after a non-recoverable fail. It makes ready ignore the ticket until the next begin, so
    // a late ready signal cannot hide the error.
    private var hardFailure = false
    // Set by ready. Together with hardFailure it makes isPending false, so the delayed loading bar
    // stays hidden.
    private var settled = false

    init {
        addView(web, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        panel.addView(title)
        panel.addView(message)
        panel.addView(retryButton)
        panel.addView(serverButton)
        panel.addView(browserButton)
        panel.addView(updateButton)
        panel.addView(TextView(context).apply {
            text = diagnostic
            textSize = 12f
            gravity = Gravity.CENTER
            setPadding(0, dp(24), 0, 0)
        })
        errorScroll.addView(panel)
        addView(errorScroll, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // Added last, so the bar draws above both the WebView and the error panel.
        addView(loading, LayoutParams(
            LayoutParams.MATCH_PARENT,
            dp(4),
            Gravity.TOP,
        ))
    }

    /**
     * Starts a new load: the loading bar appears after 800 ms, and the load
     * fails as recoverable after 30 s unless it settles first.
     */
    fun begin(): Int {
        cancelTimeout()
        generation += 1
        hardFailure = false
        settled = false
        errorScroll.visibility = GONE
        loading.visibility = GONE
        val ticket = generation

        // Example: if ready arrives at 500 ms, cancelTimeout removes this runnable and the bar
        // never shows. If ready arrives at 1 s, the bar shows from 800 ms until ready hides it.
        val delayedLoading = Runnable {
            if (isPending(ticket)) loading.visibility = VISIBLE
        }
        handler.postDelayed(delayedLoading, 800)
        showLoading = delayedLoading

        val unresponsive = Runnable {
            fail(
                ticket,
                "Le chargement prend trop de temps. Vérifiez la connexion, puis réessayez.",
                recoverable = true,
            )
        }
        // When this fires, fail with recoverable = true leaves hardFailure false. A later ready
        // for the same ticket can therefore still hide the panel.
        handler.postDelayed(unresponsive, 30_000)
        timeout = unresponsive
        return ticket
    }

    /** Marks the current load as settled unless it is stale or has failed hard. */
    fun ready(ticket: Int) {
        if (ticket != generation || hardFailure) return
        cancelTimeout()
        settled = true
        errorScroll.visibility = GONE
        loading.visibility = GONE
    }

    fun fail(
        ticket: Int,
        reason: String,
        offerUpdate: Boolean = false,
        recoverable: Boolean = false,
    ) {
        if (ticket != generation) return
        // Either way cancelTimeout stops both timers, so the timeout cannot overwrite this message
        // afterwards.
        hardFailure = !recoverable
        cancelTimeout()
        title.text = "Connexion interrompue"
        message.text = reason
        errorScroll.visibility = VISIBLE
        loading.visibility = GONE
        retryButton.visibility = VISIBLE
        browserButton.visibility = VISIBLE
        // The retry and browser buttons are shown on every failure. The update button is shown
        // only when the caller asks for it.
        updateButton.visibility = if (offerUpdate) VISIBLE else GONE
    }

    // A recoverable fail leaves this true, because it sets neither settled nor hardFailure.
    fun isPending(ticket: Int): Boolean = generation == ticket && !hardFailure && !settled

    fun dispose() {
        cancelTimeout()
    }

    private fun cancelTimeout() {
        timeout?.let(handler::removeCallbacks)
        timeout = null
        showLoading?.let(handler::removeCallbacks)
        showLoading = null
    }

    // Converts dp to pixels by truncation. On a density of 2.625, dp(28) gives 73.5, truncated to
    // 73.
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
}
