/*
 * Shows an admin's users, loaded over HTTP on a background thread and rendered into a RecyclerView
 * with edit, delete, status and navigation actions. The admin id, session and date come from the
 * "AdminPrefs" shared preferences; onCreate and onResume read them and each then starts a fetch. A
 * successful response is parsed into allUsers, which is the only source the search box filters
 * before a new adapter is bound. Delete and status changes post to the backend and refetch the
 * list after a delete succeeds or when the server's answer does not confirm the change.
 */
package galletix.Admin

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONObject

class UserListActivity : AppCompatActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var fabAdd: FloatingActionButton
    private lateinit var btnBack: ImageView
    private lateinit var etSearchName: EditText
    
    /**
     * Zero means no session is selected, and fetchUsers then leaves session_id out of the query.
     */
    private var sessionId: Int = 0
    /**
     * Both endpoint addresses are built once per activity through Backend.url, while deleteUser
     * builds its address on each call.
     */
    private val API_URL = Backend.url("https://api.example/backend/get_users.php")
    private val TOGGLE_URL = Backend.url("https://api.example/backend/toggle_user_status.php")
    private var sessionName: String = ""
    /**
     * Holds the stored date, or today's date in yyyy-MM-dd form when nothing usable is stored.
     */
    private var selectedDate: String = ""
    /**
     * Holds the full list from the latest successful parse and starts empty, so a search typed
     * before any response binds an empty adapter.
     */
    private var allUsers: List<User> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_list)
        
        // Get session info from SharedPreferences
        val prefs = getSharedPreferences("AdminPrefs", MODE_PRIVATE)
        // Missing keys yield 0 or an empty string, and the elvis keeps both name fields non-null.
        sessionId = prefs.getInt("selected_time_id", 0)
        sessionName = prefs.getString("selected_time_str", "") ?: ""
        selectedDate = prefs.getString("selected_date", "") ?: ""
        
        // Default to Today if no date selected
        if (selectedDate.isEmpty()) {
            // The pattern fixes year-month-day order, and the default locale only affects how the
            // digits are rendered.
            val sdf = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault())
            selectedDate = sdf.format(java.util.Date())
        }

        recyclerView = findViewById(R.id.recyclerView)
        fabAdd = findViewById(R.id.fabAdd)
        btnBack = findViewById(R.id.btnBack)
        // applySearch, reached from the text watcher and from every parsed response, reads
        // etSearchName and recyclerView, so these lateinit views are bound before either path can
        // run.
        etSearchName = findViewById(R.id.etSearchName)

        recyclerView.layoutManager = LinearLayoutManager(this)

        btnBack.setOnClickListener { finish() }
        // Starts the add screen with no extras, unlike onEdit, which passes the user's fields;
        // onResume refetches when this screen returns, so any new user appears then.
        fabAdd.setOnClickListener {
            val intent = Intent(this, AddUserActivity::class.java)
            startActivity(intent)
        }

        etSearchName.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Filters on each edit using only the cached allUsers, so typing never causes a
            // network call.
            override fun afterTextChanged(s: android.text.Editable?) {
                applySearch()
            }
        })

        // onResume runs right after onCreate and fetches as well, so opening the screen sends two
        // requests and whichever parses last sets allUsers.
        fetchUsers()
    }

    /**
     * Re-reads the preferences each time the screen returns to the foreground, so a session or
     * date chosen on another screen is in place before the refetch.
     */
    override fun onResume() {
        super.onResume()
        val prefs = getSharedPreferences("AdminPrefs", MODE_PRIVATE)
        sessionId = prefs.getInt("selected_time_id", 0)
        sessionName = prefs.getString("selected_time_str", "") ?: ""
        selectedDate = prefs.getString("selected_date", "") ?: ""
        
        // Default to Today
        if (selectedDate.isEmpty()) {
            val sdf = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault())
            selectedDate = sdf.format(java.util.Date())
        }
        
        fetchUsers()
    }

    private fun fetchUsers() {
        // Each call gets a new single-thread executor, and shutdown right after execute lets the
        // queued task finish before the thread ends, so calls share no thread and may complete in
        // any order.
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        executor.execute {
            try {
                // Get Admin ID
                val prefs = getSharedPreferences("AdminPrefs", MODE_PRIVATE)
                // The admin id is read on the worker thread at every fetch rather than kept in a
                // field.
                val adminId = prefs.getInt("admin_id", 0)

                // Build URL with parameters
                val params = ArrayList<String>()
                // Only positive ids become parameters: admin id 7 with sessionId 0 gives
                // "?admin_id=7", and both at 0 give the bare API_URL.
                if (adminId > 0) {
                    params.add("admin_id=$adminId")
                }
                if (sessionId > 0) {
                    params.add("session_id=$sessionId")
                }
                
                val fullUrlStr = if (params.isNotEmpty()) {
                    "$API_URL?" + params.joinToString("&")
                } else {
                    API_URL
                }
                
                val url = URL(fullUrlStr)
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                // Connecting and reading each time out after 10 seconds, and a timeout throws into
                // the catch that shows "Network Error".
                conn.connectTimeout = 10000
                conn.readTimeout = 10000
                
                // Reading responseCode performs the request, and any code but 200, including other
                // 2xx codes, takes the Server Error branch.
                val responseCode = conn.responseCode
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    val resultText = conn.inputStream.bufferedReader().use { it.readText() }
                    // Toasts and parseUsers touch views, so the result is posted to the main
                    // looper instead of being handled on the worker thread.
                    handler.post {
                        if (resultText.isBlank()) {
                            Toast.makeText(this, "Empty Response", Toast.LENGTH_SHORT).show()
                        } else {
                            parseUsers(resultText)
                        }
                    }
                } else {
                     // Read error stream if available
                    try { conn.errorStream?.bufferedReader()?.use { it.readText() } } catch(e: Exception) { }
                    handler.post {
                        Toast.makeText(this, "Server Error: $responseCode", Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                // Any exception, from a bad URL, a timeout or an I/O failure, ends here as a
                // toast, and allUsers and the shown list stay unchanged.
                e.printStackTrace()
                handler.post {
                    Toast.makeText(this, "Network Error: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
        executor.shutdown()
    }

    /**
     * Runs on the main thread; fetchUsers passes only non-blank text, so the empty check is a
     * second guard.
     */
    private fun parseUsers(jsonString: String) {
        try {
            // Check for an empty response
            if (jsonString.isEmpty()) {
                Toast.makeText(this, "Empty Response", Toast.LENGTH_SHORT).show()
                return
            }
            val json = JSONObject(jsonString)
            // Rows are read only when status is "success"; any other status, or none, shows the
            // server's message or "Unknown Error" and keeps the old list.
            if (json.has("status") && json.getString("status") == "success") {
                val dataArray = json.getJSONArray("data")
                val userList = mutableListOf<User>()
                for (i in 0 until dataArray.length()) {
                    val item = dataArray.getJSONObject(i)
                    // is_active counts as active when absent, and when present only the value 1
                    // means active; compensation defaults to 85 and tut_ratio and the money fields
                    // to zero.
                    val isActive = if (item.has("is_active")) item.getInt("is_active") == 1 else true
                    val password = if (item.has("password")) item.getString("password") else ""
                    val compensation = if (item.has("compensation")) item.getInt("compensation") else 85
                    val tutRatio = if (item.has("tut_ratio")) item.getInt("tut_ratio") else 0
                    val totalSales = if (item.has("total_sales")) item.getDouble("total_sales") else 0.0
                    val commissionAmount = if (item.has("commission_amount")) item.getDouble("commission_amount") else 0.0
                    val netAmount = if (item.has("net_amount")) item.getDouble("net_amount") else 0.0
                    
                    // displayId falls back to id, but id, username and commission_rate are
                    // required: a row missing one throws, and the catch drops the whole response.
                    val displayId = if (item.has("display_id")) item.getInt("display_id") else item.getInt("id")

                    userList.add(User(
                        item.getInt("id"),
                        displayId,
                        item.getString("username"),
                        item.getInt("commission_rate"),
                        compensation,
                        tutRatio,
                        isActive,
                        password,
                        totalSales,
                        commissionAmount,
                        netAmount
                    ))
                }
                // allUsers is replaced only after every row has parsed, so a failure partway
                // leaves the previous list in place.
                allUsers = userList
                // Reapplies the current search text so a refreshed list keeps the user's filter.
                applySearch()
            } else {
                val msg = json.optString("message", "Unknown Error")
                Toast.makeText(this, "Error: $msg", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "Parse Error: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    private fun applySearch() {
        val term = etSearchName.text.toString().trim()
        // An exact, case-insensitive match wins over partial ones: with Ann, Anna and Joann, "ann"
        // shows only Ann, while "an" has no exact match and shows all three.
        val filtered = if (term.isEmpty()) {
            allUsers
        } else {
            // Prioritize exact match, then partial
            val exactMatch = allUsers.filter { it.username.equals(term, ignoreCase = true) }
            if (exactMatch.isNotEmpty()) {
                 exactMatch
            } else {
                 allUsers.filter { it.username.contains(term, ignoreCase = true) }
            }
        }
        bindUserList(filtered)
    }

    private fun bindUserList(list: List<User>) {
        // Builds a new adapter on every search or fetch instead of updating the existing one, and
        // each callback captures this activity.
        recyclerView.adapter = UserAdapter(list, 
            onToggle = { user, isActive ->
                toggleUserStatus(user.id, isActive)
            },
            onEdit = { user ->
                val intent = Intent(this, AddUserActivity::class.java).apply {
                    // Editing opens the same AddUserActivity used for adding and tells it apart
                    // only through these extras; commissionRate travels under the key
                    // "commission".
                    putExtra("id", user.id)
                    putExtra("display_id", user.displayId)
                    putExtra("username", user.username)
                    putExtra("commission", user.commissionRate)
                    putExtra("compensation", user.compensation)
                    putExtra("tut_ratio", user.tutRatio)
                    putExtra("password", user.password)
                    putExtra("is_active", user.isActive)
                }
                startActivity(intent)
            },
            onDelete = { user ->
                showDeleteConfirmation(user)
            },
            onNumbers = { user ->
                val intent = Intent(this, UserNumbersActivity::class.java).apply {
                    // The numbers and vouchers screens get only the id and the username, while the
                    // sub-user screen gets the same two under parent_user_ keys.
                    putExtra("user_id", user.id)
                    putExtra("user_name", user.username)
                }
                startActivity(intent)
            },
            onVouchers = { user ->
                val intent = Intent(this, UserVouchersActivity::class.java).apply {
                    putExtra("user_id", user.id)
                    putExtra("user_name", user.username)
                }
                startActivity(intent)
            },
            onSubUsers = { user ->
                 val intent = Intent(this, AdminSubUserListActivity::class.java).apply {
                    putExtra("parent_user_id", user.id)
                    putExtra("parent_user_name", user.username)
                }
                startActivity(intent)
            }
        )
    }

    private fun showDeleteConfirmation(user: User) {
        // The delete request is sent only from the positive button, and Cancel with a null
        // listener just closes the dialog.
        androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle("Delete User")
            .setMessage("Are you sure you want to delete ${user.username}?")
            .setPositiveButton("Delete") { _, _ ->
                deleteUser(user.id)
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun deleteUser(id: Int) {
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())
        
        executor.execute {
            try {
                val url = URL(Backend.url("https://api.example/backend/delete_user.php"))
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                
                // The id is an Int, so the form body needs no URL encoding.
                val postData = "id=$id"
                val wr = java.io.OutputStreamWriter(conn.outputStream)
                wr.write(postData)
                wr.flush()
                // Closing the writer finishes the request body before responseCode is read and the
                // request completes.
                wr.close()

                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    val resultText = conn.inputStream.bufferedReader().use { it.readText() }
                    handler.post {
                        try {
                            val json = JSONObject(resultText)
                            if (json.has("status") && json.getString("status") == "success") {
                                Toast.makeText(this, "Deleted Successfully", Toast.LENGTH_SHORT).show()
                                // The list is refetched rather than the row being removed locally,
                                // so allUsers matches what the server holds.
                                fetchUsers() // Refresh list
                            } else {
                                val msg = if (json.has("message")) json.getString("message") else "Delete Failed"
                                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            Toast.makeText(this, "Invalid Response", Toast.LENGTH_SHORT).show()
                            // A reply that is not valid JSON also refetches, since the delete may
                            // or may not have happened.
                            fetchUsers() // show what the server kept
                        }
                    }
                } else {
                    handler.post { Toast.makeText(this, "Server Error: ${conn.responseCode}", Toast.LENGTH_SHORT).show() }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                handler.post { Toast.makeText(this, "Network Error", Toast.LENGTH_SHORT).show() }
            }
        }
        executor.shutdown()
    }
    /**
     * A confirmed change adds nothing here, and only a refused or unconfirmed change refetches the
     * list.
     */
    private fun toggleUserStatus(id: Int, isActive: Boolean) {
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())
        
        executor.execute {
            try {
                val url = URL(TOGGLE_URL)
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                
                // A user with id 12 switched on posts "id=12&status=1".
                val postData = "id=$id&status=${if (isActive) 1 else 0}"
                val wr = java.io.OutputStreamWriter(conn.outputStream)
                wr.write(postData)
                wr.flush()
                wr.close()

                // A refused change reads the list again, so the row shows the status the server kept
                val saved = conn.responseCode == HttpURLConnection.HTTP_OK &&
                    JSONObject(conn.inputStream.bufferedReader().use { it.readText() }).optString("status") == "success"
                // saved is false on a non-200 code or any status but success; a body that is not
                // valid JSON throws instead and reaches the catch, which shows the toast without
                // refetching.
                if (!saved) handler.post {
                    Toast.makeText(this, "Update Failed", Toast.LENGTH_SHORT).show()
                    fetchUsers()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                handler.post {
                    Toast.makeText(this, "Update Failed", Toast.LENGTH_SHORT).show()
                }
            }
        }
        executor.shutdown()
    }
}
