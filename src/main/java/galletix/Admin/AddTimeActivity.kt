/*
 * Provides a form for creating or editing one time setting with commission, ratio and tut ratio
 * values. Edit mode is chosen in onCreate when the launching intent carries an "id" extra, which
 * also pre-fills the fields. saveTimeSetting validates the input on the main thread, then posts it
 * form-encoded on a background thread to either the add or the update endpoint. The raw reply is
 * handed back to the main looper, where handleResponse parses the JSON and closes the screen on
 * success.
 */
package galletix.Admin

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputEditText
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors
import org.json.JSONObject

class AddTimeActivity : AppCompatActivity() {

    private lateinit var etTime: TextInputEditText
    private lateinit var etCommission: TextInputEditText
    private lateinit var etRatio: TextInputEditText
    private lateinit var etTutRatio: TextInputEditText
    private lateinit var btnSave: FloatingActionButton
    private lateinit var btnBack: ImageView

    /**
     * saveTimeSetting posts to this endpoint for new entries and to UPDATE_URL when isEditMode is
     * set.
     */
    private val API_URL = Backend.url("https://api.example/backend/add_time.php")
    private val UPDATE_URL = Backend.url("https://api.example/backend/update_time.php")

    /**
     * Both fields are written only in onCreate and later read on the worker thread, where editId
     * is sent as the "id" parameter.
     */
    private var isEditMode = false
    private var editId = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            Log.d("AddTimeActivity", "onCreate started")
            setContentView(R.layout.activity_add_time)

            // Initialize Views
            etTime = findViewById(R.id.etTime)
            etCommission = findViewById(R.id.etCommission)
            etRatio = findViewById(R.id.etRatio)
            etTutRatio = findViewById(R.id.etTutRatio)
            btnSave = findViewById(R.id.btnSave)
            btnBack = findViewById(R.id.btnBack)

            // Check for Edit Mode
            if (intent.hasExtra("id")) {
                isEditMode = true
                editId = intent.getIntExtra("id", -1)
                etTime.setText(intent.getStringExtra("time"))
                etCommission.setText(intent.getIntExtra("commission", 0).toString())
                etRatio.setText(intent.getIntExtra("ratio", 0).toString())
                etTutRatio.setText(intent.getIntExtra("tut_ratio", 0).toString())

            }

            // Back Button
            btnBack.setOnClickListener { finish() }

            // Save Button
            btnSave.setOnClickListener { saveTimeSetting() }
            
        } catch (e: Exception) {
            // Any failure while binding views or reading extras ends the activity, so it never
            // stays open with unbound lateinit views.
            e.printStackTrace()
            Log.e("AddTimeActivity", "Error in onCreate: ${e.message}")
            Toast.makeText(this, "Error initializing page: ${e.message}", Toast.LENGTH_LONG).show()
            finish()
        }
    }

    private fun saveTimeSetting() {
        val timeStr = etTime.text.toString().trim()
        val commissionStr = etCommission.text.toString().trim()
        val ratioStr = etRatio.text.toString().trim()
        val tutRatioStr = etTutRatio.text.toString().trim()

        // Blank fields are rejected before parsing, so they get this message rather than a range
        // error.
        if (timeStr.isEmpty() || commissionStr.isEmpty() || ratioStr.isEmpty() || tutRatioStr.isEmpty()) {
            Toast.makeText(this, "Please fill all fields", Toast.LENGTH_SHORT).show()
            return
        }

        // Non-integer text such as "abc" or "12.5" becomes -1, which fails the range checks below
        // and is rejected there.
        val commInt = commissionStr.toIntOrNull() ?: -1
        val ratioInt = ratioStr.toIntOrNull() ?: -1
        val tutRatioInt = tutRatioStr.toIntOrNull() ?: -1

        // Validation: Commission - Number Only (0-100)
        if (commInt < 0 || commInt > 100) {
            Toast.makeText(this, "Commission must be between 0 and 100", Toast.LENGTH_SHORT).show()
            return
        }

        // Validation: Ratio - Number Only (0-999)
        if (ratioInt < 0 || ratioInt > 999) {
            Toast.makeText(this, "Ratio must be between 0 and 999", Toast.LENGTH_SHORT).show()
            return
        }

        // Validation: Tut Ratio - Number Only (0-999)
        if (tutRatioInt < 0 || tutRatioInt > 999) {
            Toast.makeText(this, "Tut Ratio must be between 0 and 999", Toast.LENGTH_SHORT).show()
            return
        }

        // A new executor is made for each save; shutdown below lets the queued request finish
        // before the thread exits.
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        executor.execute {
            try {
                val prefs = getSharedPreferences("AdminPrefs", MODE_PRIVATE)
                // Falls back to 0 when no admin_id has been stored.
                val adminId = prefs.getInt("admin_id", 0)

                val targetUrl = if (isEditMode) UPDATE_URL else API_URL
                val url = URL(targetUrl)
                val conn = url.openConnection() as HttpURLConnection
                conn.apply {
                    requestMethod = "POST"
                    doOutput = true
                    connectTimeout = 5000
                    setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                }

                // The trimmed strings are sent, not the parsed ints, so "007" passes validation as
                // 7 but goes out as "007"; adminId and editId are ints and need no encoding.
                var postData = "time=${URLEncoder.encode(timeStr, "UTF-8")}" +
                               "&commission=${URLEncoder.encode(commissionStr, "UTF-8")}" +
                               "&ratio=${URLEncoder.encode(ratioStr, "UTF-8")}" +
                               "&tut_ratio=${URLEncoder.encode(tutRatioStr, "UTF-8")}" +
                               "&admin_id=$adminId"  // Add admin_id
                
                if (isEditMode) {
                    postData += "&id=$editId"
                }

                val writer = OutputStreamWriter(conn.outputStream)
                // Closing the writer finishes the request body before responseCode is read.
                writer.use { it.write(postData) }

                // Only HTTP 200 reaches JSON parsing; any other status just reports its code.
                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    val response = conn.inputStream.bufferedReader().use { it.readText() }
                    // Posted to the main looper because handleResponse shows toasts and may call
                    // finish.
                    handler.post { handleResponse(response) }
                } else {
                    handler.post { Toast.makeText(this, "Server Error: ${conn.responseCode}", Toast.LENGTH_SHORT).show() }
                }
                conn.disconnect()

            } catch (e: Exception) {
                e.printStackTrace()
                handler.post { Toast.makeText(this, "Network Error: ${e.message}", Toast.LENGTH_SHORT).show() }
            }
        }
        executor.shutdown()
    }

    /**
     * Success requires status to equal "success" exactly; otherwise the server's message, or
     * "Unknown Error", is shown and the form stays open for another try, and unparsable text falls
     * into the "Invalid Response" branch.
     */
    private fun handleResponse(jsonString: String) {
        try {
            val json = JSONObject(jsonString)
            if (json.has("status") && json.getString("status") == "success") {
                Toast.makeText(this, "Saved Successfully", Toast.LENGTH_SHORT).show()
                finish()
            } else {
                val msg = if (json.has("message")) json.getString("message") else "Unknown Error"
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "Invalid Response", Toast.LENGTH_SHORT).show()
        }
    }
}
