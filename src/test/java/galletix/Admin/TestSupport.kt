package galletix.Admin

import android.app.Activity
import android.content.Intent
import android.widget.Button
import android.widget.TextView
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import com.sun.net.httpserver.HttpServer
import galletix.stubs.BackendStub
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Runs each test against a fresh backend stand-in on a free localhost port (or, when the
 * galletix.backend property is already given, against that one), and drives screens as a user.
 */
abstract class BackendTest {
    private var server: HttpServer? = null
    private var given: String? = null

    @Before fun startBackend() {
        // An empty galletix.backend counts as unset, so a blank property still gets a stub of its
        // own.
        given = System.getProperty("galletix.backend")?.ifEmpty { null }
        if (given == null) {
            // Port 0 lets the OS pick a free port, so parallel runs don't collide.
            server = BackendStub.start(0)
            // The path ends in /backend/ because the stub rejects any path outside /backend/.
            System.setProperty("galletix.backend", "http://127.0.0.1:${server!!.address.port}/backend/")
        }
    }

    @After fun stopBackend() {
        // Only a server this class started is stopped and its property cleared, so a backend given
        // from outside stays set.
        server?.let { it.stop(0); System.clearProperty("galletix.backend") }
    }

    /** Calls the backend directly, as a form POST, to set up or check what the app did. */
    fun backend(endpoint: String, vararg values: Pair<String, Any>): JSONObject {
        val conn = URL(Backend.url("https://api.example/backend/$endpoint")).openConnection() as HttpURLConnection
        // Setting doOutput makes HttpURLConnection send the body as a POST.
        conn.doOutput = true
        conn.outputStream.writer().use { it.write(Api.form(*values)) }
        // An HTTP error status makes inputStream throw. The stub answers its own errors with 200
        // and status "error", so those come back as JSON.
        return JSONObject(conn.inputStream.bufferedReader().readText())
    }

    /** Runs the main looper until the condition holds (the app's network threads post to it). */
    fun waitFor(what: String = "condition", condition: () -> Boolean) {
        // Gives up after 10 s.
        val deadline = System.currentTimeMillis() + 10000
        while (true) {
            // Runs the tasks posted to the paused Robolectric main looper, including results from
            // network threads.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            // The condition is tested before the deadline, so one last try always happens after
            // the final sleep.
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    /** Every semantics node on the activity's Compose screen and on an open Compose dialog. */
    fun nodes(activity: Activity): List<SemanticsNode> {
        shadowOf(Looper.getMainLooper()).idle()
        // Only the latest dialog, and only while it still shows, so a dismissed dialog adds no
        // stale nodes.
        val views = listOfNotNull(activity.window.decorView, ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView)
        // Unmerged nodes keep a child's text apart from its clickable parent, which is why click
        // also reads the children.
        return views.flatMap { roots(it) }.flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false) }
    }

    /**
     * Walks the whole view tree, because Compose roots can sit at any depth.
     */
    private fun roots(view: View): List<RootForTest> = (if (view is RootForTest) listOf(view) else emptyList()) +
        ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { roots(g.getChildAt(it)) } } ?: emptyList())

    fun texts(activity: Activity): List<String> =
        nodes(activity).flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map(AnnotatedString::text) }

    /** Clicks the clickable node that holds the given text (its own, or a child's). */
    fun click(activity: Activity, text: String) {
        // first throws NoSuchElementException when no clickable node shows the text.
        val node = nodes(activity).first { n -> n.config.getOrNull(SemanticsActions.OnClick) != null &&
            (n.config.getOrNull(SemanticsProperties.Text).orEmpty() + n.children.flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() })
                .any { it.text == text } }
        node.config[SemanticsActions.OnClick].action!!.invoke()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun <T : Activity> start(cls: Class<T>, vararg extras: Pair<String, Any>): T =
        Robolectric.buildActivity(cls, Intent(RuntimeEnvironment.getApplication(), cls).apply {
            // Only Int and Boolean keep their type. Any other value, a Long included, arrives as a
            // String extra.
            extras.forEach { (k, v) -> when (v) { is Int -> putExtra(k, v); is Boolean -> putExtra(k, v); else -> putExtra(k, v.toString()) } }
        }).setup().get()

    fun list(activity: Activity): RecyclerView = activity.findViewById(R.id.recyclerView)

    fun rowView(activity: Activity, row: Int): View {
        val rv = list(activity)
        // A 20000 px tall layout binds far rows too. A row that isn't laid out has no view holder,
        // and the !! below throws.
        rv.measure(0, 0); rv.layout(0, 0, 1080, 20000)
        return rv.findViewHolderForAdapterPosition(row)!!.itemView
    }

    fun rowText(activity: Activity, row: Int) = rowView(activity, row).findViewById<TextView>(R.id.tvInfo).text.toString()

    /** Presses the control with the given word on a row of the activity's list. */
    fun clickRow(activity: Activity, row: Int, word: String) {
        val actions = rowView(activity, row).findViewById<ViewGroup>(R.id.actions)
        (0 until actions.childCount).map { actions.getChildAt(it) }.first { (it as? Button)?.text == word }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
