package galletix.Admin

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * One backend call for the settings, form, numbers and confirmation screens: it runs off the main
 * thread, and hands a "success" answer back on it; anything else shows the server's message or the
 * error.
 */
object Api {
    /**
     * A null postData sends a GET; otherwise the form goes in a POST body. onSuccess runs on the
     * main thread, and only when the body parses as JSON with status "success".
     */
    fun call(context: Context, address: String, postData: String?, onSuccess: (JSONObject) -> Unit) {
        val handler = Handler(Looper.getMainLooper())
        // Each call gets its own single-thread executor. The shutdown below lets the queued
        // request finish and then ends the thread.
        val executor = Executors.newSingleThreadExecutor()
        executor.execute {
            try {
                val conn = URL(Backend.url(address)).openConnection() as HttpURLConnection
                // Connect and read each get 10 s.
                conn.connectTimeout = 10000
                conn.readTimeout = 10000
                if (postData != null) {
                    conn.requestMethod = "POST"
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                    conn.outputStream.writer().use { it.write(postData) }
                }
                // On an error status HttpURLConnection throws here, so the toast says "Network
                // Error" instead of showing the server's message.
                val text = conn.inputStream.bufferedReader().use { it.readText() }
                handler.post {
                    val json = try { JSONObject(text) } catch (e: Exception) { null }
                    // JSON without "message" shows "Unknown Error"; a body that is not JSON shows
                    // "Invalid Response".
                    if (json != null && json.optString("status") == "success") onSuccess(json)
                    else Toast.makeText(context, json?.optString("message", "Unknown Error") ?: "Invalid Response", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                handler.post { Toast.makeText(context, "Network Error: ${e.message}", Toast.LENGTH_SHORT).show() }
            }
        }
        // shutdown does not cancel the request that is already queued.
        executor.shutdown()
    }

    /** Posts a form and finishes the activity once the server has saved it. */
    fun save(activity: Activity, address: String, postData: String) = call(activity, address, postData) {
        Toast.makeText(activity, "Saved Successfully", Toast.LENGTH_SHORT).show()
        activity.finish()
    }

    /**
     * Only values are URL-encoded, so keys must already be form-safe. For example, form("a" to 1,
     * "b" to "x y") gives "a=1&b=x+y".
     */
    fun form(vararg values: Pair<String, Any>): String =
        values.joinToString("&") { (key, value) -> key + "=" + URLEncoder.encode(value.toString(), "UTF-8") }

    /** The number in the field when it lies in 0..max; else says so, as AddTimeActivity does, and gives null. */
    fun inRange(context: Context, text: String, name: String, max: Int): Int? {
        // Non-numeric text becomes -1, so it gets the same out-of-range message. With max 100,
        // "abc" and "101" are both rejected.
        val value = text.toIntOrNull() ?: -1
        if (value in 0..max) return value
        Toast.makeText(context, "$name must be between 0 and $max", Toast.LENGTH_SHORT).show()
        return null
    }
}
