/*
 * Run by hand, this test starts one activity named by a system property, with a GameServerStandIn
 * only for the native game. It waits for loopback calls and polls, then draws the activity's
 * window and any showing dialog into one PNG. Last, it prints every visible text, reading Compose
 * content through its semantics tree rather than through Views.
 */
package fr.evbeno.ludovive

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import fr.evbeno.ludovive.play.GameAccess
import fr.evbeno.ludovive.play.NativeGameActivity
import fr.evbeno.ludovive.stubs.AndroidKeyStoreStandIn
import fr.evbeno.ludovive.stubs.GameServerStandIn
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * The start: runs one activity the way Android starts it, saves its window to
 * target/screens/NAME.png and prints the texts on screen. Not part of the test run:
 * mvn -o -q test -Dtest=Launch -Dactivity=MainActivity|GestureLabActivity|NativeGameActivity
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {
    @Test
    fun start() {
        // The key store is installed before any activity is created, so that anything it stores at
        // start-up can use it.
        AndroidKeyStoreStandIn.install()
        startMlKit()
        // Without the property, MainActivity is the one shown.
        val name = System.getProperty("activity") ?: "MainActivity"
        // Only the native game needs a server, since its access must carry a live endpoint.
        val server = if (name == "NativeGameActivity") GameServerStandIn.start() else null
        try {
            val activity: Activity = when (name) {
                "GestureLabActivity" -> Robolectric.buildActivity(GestureLabActivity::class.java).setup().get()
                "NativeGameActivity" -> {
                    // As MainActivity hands a /kit game over: the access of the seed's host.
                    val access = GameAccess(server!!.endpoint, "LUDO42", "alice-token-0000000001", "alice-host-token-00000001")
                    // The access travels as its JSON text under the "access" extra.
                    val intent = Intent().putExtra("access", access.json().toString())
                    Robolectric.buildActivity(NativeGameActivity::class.java, intent).setup().get()
                }
                else -> Robolectric.buildActivity(MainActivity::class.java).setup().get()
            }
            // Lets the loopback calls and the first polls land.
            repeat(20) { Thread.sleep(150); shadowOf(Looper.getMainLooper()).idle() }
            // Only the latest dialog is drawn, and only while it is showing. The activity window
            // always comes first.
            val windows = listOf(activity.window.decorView) + listOfNotNull(ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView)
            val screen = windows.first()
            // The bitmap takes the activity window's size, and every other window is fitted into
            // it.
            val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            windows.forEach { view ->
                canvas.save()
                // Smaller windows are centred. For example, a 280-wide dialog on a 320-wide screen
                // is shifted by 20.
                canvas.translate((screen.width - view.width) / 2f, (screen.height - view.height) / 2f)
                view.draw(canvas)
                canvas.restore()
            }
            // mkdirs creates target/screens on the first run.
            val file = File("target/screens/$name.png").apply { parentFile?.mkdirs() }
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("$name -> ${file.path}")
            // Texts are printed window by window, in the same order as they were drawn.
            windows.forEach { texts(it).forEach(::println) }
        } finally {
            // The server is stopped even when starting, drawing or writing fails.
            server?.stop()
        }
    }

    /**
     * An invisible view hides its whole subtree, so none of its texts are printed.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        // A Compose host has no child Views for its content, so its texts come from the semantics
        // nodes.
        view is ViewRootForTest -> texts(view.semanticsOwner.rootSemanticsNode)
        // An empty text falls back to the hint, and blank results are dropped.
        view is TextView -> listOf(view.text.ifEmpty { view.hint ?: "" }.toString()).filter { it.isNotBlank() }
        // Children are read in drawing order, depth first.
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Unlike the View path, this keeps blank entries. It adds each node's texts and content
     * descriptions before those of its children.
     */
    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
            node.children.flatMap(::texts)
}
