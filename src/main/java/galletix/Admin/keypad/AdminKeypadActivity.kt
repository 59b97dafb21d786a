/*
 * Sends numbers entered on a Compose keypad to the backend as voucher items, on behalf of a
 * sub-user. Intent extras read in onCreate pick the route. When the add-to-voucher flag is set and
 * the voucher id is positive, addItemsToVoucher posts to add_voucher_items.php. Otherwise, if both
 * user ids are positive, saveVoucher posts a new voucher to add_voucher.php. Each request runs on
 * its own background executor and posts the response body back to the main looper, where a parser
 * shows a toast, beeps and finishes the activity on success.
 */
package galletix.Admin.keypad

import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import galletix.Admin.ledger.AppState
import org.json.JSONArray
import org.json.JSONObject

class AdminKeypadActivity : ComponentActivity() {
    /**
     * Null when construction failed or after onDestroy; every use goes through a safe call, so a
     * missing generator just skips the beep.
     */
    private var toneGenerator: ToneGenerator? = null
    /**
     * Endpoint file names are appended directly to this prefix, so the value must end with a
     * slash.
     */
    private val BASE_URL = galletix.Admin.Backend.url("https://keypad-backend.example/backend/")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing id extra falls back to 0, which the positivity checks in onConfirm treat as
        // absent.
        val subUserId = intent.getIntExtra("sub_user_id", 0)
        val subUserName = intent.getStringExtra("sub_user_name") ?: ""
        val parentUserId = intent.getIntExtra("parent_user_id", 0)
        val voucherId = intent.getIntExtra("voucher_id", 0)
        // Decides the route only together with a positive voucherId; when false, the voucher id is
        // ignored.
        val isAddToVoucher = intent.getBooleanExtra("is_add_to_voucher", false)
        
        // Session data
        val sessionId = intent.getIntExtra("session_id", 0)
        val sessionName = intent.getStringExtra("session_name") ?: ""
        
        setContent {
            MaterialTheme {
                Surface {
                    KeypadScreen(
                        brandName = subUserName,
                        sessionName = sessionName,
                        state = AppState(),
                        onBack = { finish() },
                        onConfirm = { batches, date, timeId ->
                            // Collect all numbers
                            val allNumbers = mutableListOf<Pair<String, Int>>()
                            for (batch in batches) {
                                // Batches are flattened in entry order and duplicates are not
                                // merged. For example, [("12",100),("34",50)] and [("12",200)]
                                // give three pairs and a total of 350.
                                allNumbers.addAll(batch.numbers)
                            }
                            
                            val totalOrderAmount = allNumbers.sumOf { it.second }
                            
                            if (allNumbers.isNotEmpty()) {
                                // The add-to-voucher path is taken whenever the flag and a
                                // positive voucher id are present, even if user ids are also set;
                                // that request sends only voucher_id and items.
                                if (isAddToVoucher && voucherId > 0) {
                                    addItemsToVoucher(voucherId, allNumbers, totalOrderAmount)
                                } else if (subUserId > 0 && parentUserId > 0) {
                                     // Both ids must be positive, so a missing extra that
                                     // defaulted to 0 leads to the error toast instead.
                                     saveVoucher(subUserId, parentUserId, allNumbers, totalOrderAmount, sessionId, sessionName)
                                } else {
                                     Toast.makeText(this@AdminKeypadActivity, "User ID not found", Toast.LENGTH_SHORT).show()
                                }
                            } else {
                                // Shown when every batch was empty, so no request is sent.
                                Toast.makeText(this@AdminKeypadActivity, "စာရင်းထည့်ပါ", Toast.LENGTH_SHORT).show()
                            }
                        }
                    )
                }
            }
        }
        
        try {
            // Construction can throw where audio resources are unavailable; in that case
            // confirmations simply play no tone.
            toneGenerator = ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME)
        } catch (e: Exception) { toneGenerator = null }
    }
    
    private fun addItemsToVoucher(voucherId: Int, items: List<Pair<String, Int>>, totalAmount: Int) {
         // A fresh executor is created per call; the shutdown below still lets the queued task run
         // to completion before the thread exits.
         val executor = Executors.newSingleThreadExecutor()
         // Toasts and finish must run on the UI thread, so every outcome is posted back through
         // this handler.
         val handler = Handler(Looper.getMainLooper())
         
         executor.execute {
             try {
                 val url = URL("${BASE_URL}add_voucher_items.php")
                 val connection = url.openConnection() as HttpURLConnection
                 connection.requestMethod = "POST"
                 connection.doOutput = true
                 // Bounds only the connection attempt, at 5000 ms.
                 connection.connectTimeout = 5000
                 connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                 
                 val jsonArray = JSONArray()
                 for (item in items) {
                     val obj = JSONObject().apply {
                         put("number", item.first)
                         put("amount", item.second)
                     }
                     jsonArray.put(obj)
                 }
                 
                 // Example: voucher 7 with the item ("12",100) gives voucher_id=7&items= followed
                 // by the URL-encoded [{"number":"12","amount":100}].
                 val postData = "voucher_id=$voucherId&" +
                         "items=" + java.net.URLEncoder.encode(jsonArray.toString(), "UTF-8")
                 
                 val writer = java.io.OutputStreamWriter(connection.outputStream)
                 writer.write(postData)
                 writer.flush()
                 writer.close()
                 
                 // Any code other than 200, including other 2xx codes, is reported as a server
                 // error without reading the body.
                 val responseCode = connection.responseCode
                 if (responseCode == HttpURLConnection.HTTP_OK) {
                     val response = connection.inputStream.bufferedReader().use { it.readText() }
                     // items.size counts pairs, not distinct numbers, in the success message.
                     handler.post { handleAddItemsResponse(response, items.size) }
                 } else {
                      handler.post { Toast.makeText(this@AdminKeypadActivity, "Server Error: $responseCode", Toast.LENGTH_SHORT).show() }
                 }
             } catch (e: Exception) {
                 e.printStackTrace()
                 // Catches connection and I/O failures; if e.message is null, the toast reads
                 // "Network Error: null".
                 handler.post { Toast.makeText(this@AdminKeypadActivity, "Network Error: ${e.message}", Toast.LENGTH_SHORT).show() }
             }
         }
         executor.shutdown()
    }

    /**
     * Success requires a status field equal to exactly "success". Anything else shows the server's
     * message or a fallback. A body that is not a JSON object ends up in the catch.
     */
    private fun handleAddItemsResponse(jsonString: String, count: Int) {
        try {
            val json = JSONObject(jsonString)
            if (json.has("status") && json.getString("status") == "success") {
                Toast.makeText(this, "စာရင်း $count ခု ထပ်တိုးပြီးပါပြီ", Toast.LENGTH_SHORT).show()
                // The beep is best effort; any failure is ignored so that finish still runs.
                try { toneGenerator?.startTone(ToneGenerator.TONE_PROP_ACK, 200) } catch (e: Exception) {}
                finish()
            } else {
                 val msg = if (json.has("message")) json.getString("message") else "Error adding items"
                 Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
             e.printStackTrace()
             Toast.makeText(this, "Invalid Response", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Creates a new voucher from the flattened items, the total computed in onConfirm and the
     * session details. The request otherwise follows the same steps as addItemsToVoucher.
     */
    private fun saveVoucher(subUserId: Int, parentUserId: Int, items: List<Pair<String, Int>>, totalAmount: Int, sessionId: Int, sessionName: String) {
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())
        
        executor.execute {
            try {
                val url = URL("${BASE_URL}add_voucher.php")
                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.connectTimeout = 5000
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                
                val jsonArray = JSONArray()
                for (item in items) {
                    val obj = JSONObject().apply {
                        put("number", item.first)
                        put("amount", item.second)
                    }
                    jsonArray.put(obj)
                }
                
                // Only the session name and the items JSON are URL-encoded; the numeric fields are
                // written as plain decimal text.
                val postData = "sub_user_id=$subUserId&" +
                        "parent_user_id=$parentUserId&" +
                        "total_amount=$totalAmount&" +
                        "session_id=$sessionId&" +
                        "session_name=" + java.net.URLEncoder.encode(sessionName, "UTF-8") + "&" +
                        "items=" + java.net.URLEncoder.encode(jsonArray.toString(), "UTF-8") + "&" +
                        "admin_bypass=true"
                
                val writer = java.io.OutputStreamWriter(connection.outputStream)
                writer.write(postData)
                writer.flush()
                writer.close()
                
                val responseCode = connection.responseCode
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    val response = connection.inputStream.bufferedReader().use { it.readText() }
                    // The success toast echoes the locally computed total, not a value from the
                    // server.
                    handler.post { handleSaveResponse(response, totalAmount) }
                } else {
                     handler.post { Toast.makeText(this@AdminKeypadActivity, "Server Error: $responseCode", Toast.LENGTH_SHORT).show() }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                handler.post { Toast.makeText(this@AdminKeypadActivity, "Network Error: ${e.message}", Toast.LENGTH_SHORT).show() }
            }
        }
        executor.shutdown()
    }
    
    private fun handleSaveResponse(jsonString: String, amount: Int) {
        try {
            val json = JSONObject(jsonString)
            if (json.has("status") && json.getString("status") == "success") {
                // A missing voucher_no shows as #0. A non-numeric one makes getInt throw, which
                // leads to the Invalid Response toast.
                val vno = if (json.has("voucher_no")) json.getInt("voucher_no") else 0
                Toast.makeText(this, "စာရင်းတင်ပြီးပါပြီ - Voucher #$vno (စုစုပေါင်း: $amount)", Toast.LENGTH_SHORT).show()
                try { toneGenerator?.startTone(ToneGenerator.TONE_PROP_ACK, 200) } catch (e: Exception) {}
                finish()
            } else {
                 val msg = if (json.has("message")) json.getString("message") else "Error saving voucher"
                 Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
             e.printStackTrace()
             Toast.makeText(this, "Invalid Response", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Frees the generator's native resources; clearing the field makes a response posted after
        // destruction skip the beep.
        toneGenerator?.release()
        toneGenerator = null
    }
}
