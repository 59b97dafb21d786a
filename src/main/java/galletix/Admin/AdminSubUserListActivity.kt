/*
 * Shows the sub-users under one parent user, loaded from the backend and filtered locally by a
 * name search box, with actions to add, edit, delete and open related screens for each row.
 * onCreate reads the parent from the launching intent and the session values from the "AdminPrefs"
 * preferences. fetchSubUsers then loads rows on a background thread, and parseSubUsers turns the
 * JSON into AdminSubUser objects stored in allSubUsers. applySearch filters that list and hands it
 * to bindSubUsers, which installs a new adapter. A clipboard dialog parses pasted text with
 * CopyLogic, keeps valid items across retries, and forwards the combined result to a confirmation
 * screen.
 */
package galletix.Admin

import android.annotation.SuppressLint
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.floatingactionbutton.FloatingActionButton

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors

import galletix.Admin.keypad.AdminKeypadActivity
import galletix.Admin.utils.CopyLogic
import galletix.Admin.utils.ParseResult
import galletix.Admin.utils.ParsedItem

import org.json.JSONObject

class AdminSubUserListActivity : AppCompatActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var fabAdd: FloatingActionButton
    private lateinit var btnBack: ImageView
    private lateinit var tvTitle: TextView
    private lateinit var etSearchName: EditText

    /**
     * Each request appends a script name such as get_sub_users.php or delete_sub_user.php directly
     * to this value.
     */
    private val BASE_URL = Backend.url("https://service-host.example/backend/")

    /**
     * Zero means no parent was passed. onCreate closes the screen in that case, so every request
     * this activity sends carries a nonzero parent id.
     */
    private var parentUserId: Int = 0
    private var parentUserName: String = ""
    /**
     * A value of zero or less means no session is selected. The list request then omits
     * session_id, and the keypad and confirmation screens receive 0.
     */
    private var sessionId: Int = 0
    private var sessionName: String = ""
    private var selectedDate: String = ""
    /**
     * Holds the full, unfiltered result of the last successful parse. Searches always filter this
     * list, never the previously filtered one, so deleting characters from the query widens the
     * results again. It starts empty, so typing before the first load shows nothing.
     */
    private var allSubUsers: List<AdminSubUser> = listOf()

    @SuppressLint("MissingInflatedId")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_admin_sub_user_list)

        parentUserId = intent.getIntExtra("parent_user_id", 0)
        parentUserName = intent.getStringExtra("parent_user_name") ?: ""

        // Load session info from SharedPreferences
        val sharedPrefs = getSharedPreferences("AdminPrefs", Context.MODE_PRIVATE)
        // Missing keys fall back to 0 and empty strings. onResume repeats these same reads, so a
        // change made on another screen is picked up on return.
        sessionId = sharedPrefs.getInt("selected_time_id", 0)
        sessionName = sharedPrefs.getString("selected_time_str", "") ?: ""
        selectedDate = sharedPrefs.getString("selected_date", "") ?: ""

        // Use current date if no date selected
        if (selectedDate.isEmpty()) {
            // The pattern gives a zero-padded year, month and day separated by hyphens, taken from
            // the current time in the default time zone.
            val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            selectedDate = sdf.format(Date())
        }

        // This check runs after the preference reads but before any view lookup, so returning here
        // leaves the lateinit views unset. Android skips onResume for an activity finished in
        // onCreate, so no fetch is started with a zero id.
        if (parentUserId == 0) {
            Toast.makeText(this, "User ID not found", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        recyclerView = findViewById(R.id.recyclerView)
        fabAdd = findViewById(R.id.fabAdd)
        btnBack = findViewById(R.id.btnBack)
        tvTitle = findViewById(R.id.tvTitle)
        etSearchName = findViewById(R.id.etSearchName)

        // Title shows the parent user's name
        val titleText = "$parentUserName - ထိုးသားစာရင်း"
        tvTitle.text = titleText

        recyclerView.layoutManager = LinearLayoutManager(this)

        btnBack.setOnClickListener { finish() }

        // The add screen receives only the parent id and name. The edit callback in bindSubUsers
        // opens the same activity but also passes the sub-user's id, display id, username and
        // commission rate.
        fabAdd.setOnClickListener {
            val intent = Intent(this, AdminAddSubUserActivity::class.java)
            intent.putExtra("parent_user_id", parentUserId)
            intent.putExtra("parent_user_name", parentUserName)
            startActivity(intent)
        }

        // afterTextChanged fires on every edit, so each keystroke refilters allSubUsers and
        // rebuilds the adapter.
        etSearchName.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                applySearch()
            }
        })

        // Load sub-users immediately
        fetchSubUsers()
    }

    /**
     * On first launch this runs right after onCreate, so fetchSubUsers is called from both. On
     * later returns from the add, edit, keypad or other screens, the preferences and the list are
     * reloaded so changes made there appear.
     */
    override fun onResume() {
        super.onResume()

        // Reload session info in case it changed
        val sharedPrefs = getSharedPreferences("AdminPrefs", Context.MODE_PRIVATE)
        sessionId = sharedPrefs.getInt("selected_time_id", 0)
        sessionName = sharedPrefs.getString("selected_time_str", "") ?: ""
        selectedDate = sharedPrefs.getString("selected_date", "") ?: ""

        // Use current date if no date selected
        if (selectedDate.isEmpty()) {
            val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            selectedDate = sdf.format(Date())
        }

        // Reload sub-users
        fetchSubUsers()
    }

    /**
     * A new single-thread executor runs each call and is shut down once it is done. Results are
     * posted back to the main looper, because parsing and the Toasts touch views.
     */
    private fun fetchSubUsers() {
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        executor.execute {
            try {
                // Build URL with parent user and optional session parameters
                val urlString = buildString {
                    append(BASE_URL)
                    append("get_sub_users.php?")
                    append("parent_user_id=$parentUserId")
                    if (sessionId > 0) append("&session_id=$sessionId")
                }

                val url = URL(urlString)
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                // Both limits are in milliseconds. A connect or read that stalls for ten seconds
                // throws and lands in the catch below as a network error.
                conn.connectTimeout = 10000
                conn.readTimeout = 10000

                // Reading responseCode is what performs the GET. Any status other than 200 ends in
                // the server-error toast and leaves the current list as it is.
                val responseCode = conn.responseCode
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    // The body is read fully on the background thread, and only the finished
                    // string is posted to the main thread.
                    val response = conn.inputStream.bufferedReader().use { it.readText() }
                    handler.post {
                        parseSubUsers(response)
                    }
                } else {
                    handler.post { Toast.makeText(this, "Server Error: $responseCode", Toast.LENGTH_SHORT).show() }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                handler.post { Toast.makeText(this, "Network Error: ${e.message}", Toast.LENGTH_SHORT).show() }
            }
        }
        executor.shutdown()
    }

    /**
     * Runs on the main thread, because fetchSubUsers posts it through the main-looper handler. It
     * ends by replacing the RecyclerView adapter.
     */
    private fun parseSubUsers(jsonString: String) {
        try {
            val json = JSONObject(jsonString)
            // A reply without status "success" is ignored silently. No toast is shown, and
            // allSubUsers and the shown list stay as they were.
            if (json.has("status") && json.getString("status") == "success") {
                val dataArray = json.getJSONArray("data")
                val subUserList = mutableListOf<AdminSubUser>()

                for (i in 0 until dataArray.length()) {
                    val obj = dataArray.getJSONObject(i)

                    // is_active counts as active only when it equals 1, so 0 or 2 both mean
                    // inactive, while a missing key means active. Missing money fields become 0.0.
                    val isActive = if (obj.has("is_active")) obj.getInt("is_active") == 1 else true
                    val totalSales = if (obj.has("total_sales")) obj.getDouble("total_sales") else 0.0
                    val commissionAmt = if (obj.has("commission_amount")) obj.getDouble("commission_amount") else 0.0
                    val netAmt = if (obj.has("net_amount")) obj.getDouble("net_amount") else 0.0
                    // Example: the third object in the array, with no display_id or a null one,
                    // gets displayId 3. That is its one-based position in this reply, not a stored
                    // value.
                    val displayId = if (obj.has("display_id") && !obj.isNull("display_id")) {
                        obj.getInt("display_id")
                    } else {
                        i + 1
                    }

                    // id, parent_user_id, username and commission_rate have no fallback. If any of
                    // them is missing in any object, a JSONException jumps to the catch before
                    // allSubUsers is assigned, so one bad row discards the whole reply and the
                    // previous list stays.
                    val subUser = AdminSubUser(
                        id = obj.getInt("id"),
                        parentUserId = obj.getInt("parent_user_id"),
                        displayId = displayId,
                        username = obj.getString("username"),
                        commissionRate = obj.getInt("commission_rate"),
                        isActive = isActive,
                        totalSales = totalSales,
                        commissionAmount = commissionAmt,
                        netAmount = netAmt
                    )
                    subUserList.add(subUser)
                }

                // Store original list for search
                allSubUsers = subUserList

                // Apply search and update adapter
                applySearch()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "Parse Error: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Example: with usernames ab, Abc and Cab, the query " AB " trims to AB and matches ab
     * exactly, so only ab is shown. The query b has no exact match and falls back to containment,
     * showing all three.
     */
    private fun applySearch() {
        val query = etSearchName.text.toString().trim()

        // Filter list if query present; if exact match exists prefer it, otherwise partial matches
        val filteredList: List<AdminSubUser> = if (query.isEmpty()) {
            allSubUsers
        } else {
            val exact = allSubUsers.filter { it.username.equals(query, ignoreCase = true) }
            if (exact.isNotEmpty()) exact else allSubUsers.filter { it.username.contains(query, ignoreCase = true) }
        }

        bindSubUsers(filteredList)
    }

    /**
     * Called after every successful parse and every search edit. Each call builds a new adapter
     * from the given list instead of updating the old one.
     */
    private fun bindSubUsers(subUserList: List<AdminSubUser>) {
        // Initialize CommissionActivity from the shown sub-users
        CommissionActivity.initializeFromAdminSubUsers(subUserList)

        // The callbacks read parentUserId, sessionId and sessionName when a row is tapped, not
        // when the adapter is built. A session reloaded in onResume therefore reaches the keypad
        // and clipboard screens even for rows bound earlier.
        recyclerView.adapter = AdminSubUserAdapter(
            subUserList,
            onEdit = { subUser ->
                val intent = Intent(this, AdminAddSubUserActivity::class.java)
                intent.putExtra("id", subUser.id)
                intent.putExtra("display_id", subUser.displayId)
                intent.putExtra("parent_user_id", parentUserId)
                intent.putExtra("parent_user_name", parentUserName)
                intent.putExtra("username", subUser.username)
                intent.putExtra("commission_rate", subUser.commissionRate)
                startActivity(intent)
            },
            onDelete = { subUser ->
                showDeleteConfirmation(subUser)
            },
            onEntryClick = { subUser ->
                val intent = Intent(this, AdminKeypadActivity::class.java)
                intent.putExtra("sub_user_id", subUser.id)
                intent.putExtra("sub_user_name", subUser.username)
                intent.putExtra("parent_user_id", parentUserId)
                intent.putExtra("session_id", sessionId)
                intent.putExtra("session_name", sessionName)
                startActivity(intent)
            },
            onClipboardClick = { subUser ->
                // Open clipboard preview dialog for this sub-user
                showClipboardPreview(subUser)
            },
            onNumbersClick = { subUser ->
                // Open sub-user numbers screen
                val intent = Intent(this, AdminSubUserNumbersActivity::class.java)
                intent.putExtra("sub_user_id", subUser.id)
                intent.putExtra("sub_user_name", subUser.username)
                startActivity(intent)
            },
            // Open this sub-user's vouchers screen
            onVoucherListClick = { subUser ->
                val intent = Intent(this, AdminSubUserVouchersActivity::class.java)
                intent.putExtra("sub_user_id", subUser.id)
                intent.putExtra("sub_user_name", subUser.username)
                intent.putExtra("parent_user_id", parentUserId)
                startActivity(intent)
            }
        )
    }

    /**
     * Only the positive button deletes. The negative button has no listener, so it just dismisses
     * the dialog and nothing is sent.
     */
    private fun showDeleteConfirmation(subUser: AdminSubUser) {
        AlertDialog.Builder(this)
            .setTitle("ထိုးသားဖျက်မည်")
            .setMessage("${subUser.username} ကို ဖျက်မှာ သေချာပါသလား?")
            .setPositiveButton("ဖျက်မည်") { _, _ ->
                deleteSubUser(subUser.id)
            }
            .setNegativeButton("မလုပ်တော့ပါ", null)
            .show()
    }

    /**
     * The id is sent as a form-encoded POST body. The list is fetched again when the server reports
     * success or gives a malformed reply; a non-200 or malformed reply shows a message.
     */
    private fun deleteSubUser(id: Int) {
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        executor.execute {
            try {
                // Example: deleting sub-user 42 posts the body id=42 to delete_sub_user.php. The
                // value is an Int, so it needs no URL encoding.
                val url = URL(BASE_URL + "delete_sub_user.php")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

                val postData = "id=$id"
                // The body is flushed and closed before the response code is requested, so the
                // whole body is handed to the connection before the request completes.
                val writer = OutputStreamWriter(conn.outputStream)
                writer.write(postData)
                writer.flush()
                writer.close()

                val responseCode = conn.responseCode
                // A non-200 status only shows the code; the list is not reloaded in that case.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    val response = conn.inputStream.bufferedReader().use { it.readText() }

                    handler.post {
                        try {
                            val jsonResponse = JSONObject(response)
                            // A failure status shows the server's message when one is given, and
                            // the fixed text otherwise.
                            if (jsonResponse.has("status") && jsonResponse.getString("status") == "success") {
                                Toast.makeText(this, "ဖျက်ပြီးပါပြီ", Toast.LENGTH_SHORT).show()
                                // Refresh list
                                fetchSubUsers()
                            } else {
                                val message = if (jsonResponse.has("message")) jsonResponse.getString("message") else "ဖျက်၍မရပါ"
                                Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            Toast.makeText(this, "Invalid Response", Toast.LENGTH_SHORT).show()
                            fetchSubUsers() // show what the server kept
                        }
                    }
                } else {
                    handler.post { Toast.makeText(this, "Server Error: $responseCode", Toast.LENGTH_SHORT).show() }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // Unlike the toast in fetchSubUsers, this one omits the exception message.
                handler.post { Toast.makeText(this, "Network Error", Toast.LENGTH_SHORT).show() }
            }
        }
        executor.shutdown()
    }

    @SuppressLint("SetTextI18n")
    private fun showClipboardPreview(subUser: AdminSubUser) {
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        // Sizes are given in dp and multiplied by density. On a screen with density 2.0, the
        // padding is 32 px and the 400 dp preview area below is 800 px tall.
        val density = resources.displayMetrics.density
        val padding = (16 * density).toInt()

        val dialogLayout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
        }

        // Title - hidden
        val tvTitle = TextView(this).apply {
            text = "Clipboard Preview"
            textSize = 18f
            setTypeface(null, android.graphics.Typeface.BOLD)
            setTextColor(Color.parseColor("#1976D2"))
            setPadding(0, 0, 0, padding / 2)
            visibility = View.GONE
        }

        // Status View
        val tvStatus = TextView(this).apply {
            text = "PAST ကိုနှိပ်ပါ"
            textSize = 14f
            setTextColor(Color.BLUE)
            setPadding(0, 0, 0, padding / 2)
        }

        // Editable preview box for clipboard text
        val etPreview = EditText(this).apply {
            hint = "Clipboard text will appear here..."
            textSize = 14f
            setTextColor(Color.BLACK)
            setPadding(padding / 2, padding / 2, padding / 2, padding / 2)
            background = GradientDrawable().apply {
                setColor(Color.WHITE)
                setStroke(1, Color.GRAY)
                cornerRadius = 8f
            }
            gravity = Gravity.TOP or Gravity.START
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            // Multi-line input with at least five lines lets pasted text be corrected in place
            // before Save parses it.
            minLines = 5
        }

        val scrollView = ScrollView(this).apply {
            // The EditText sits in a ScrollView of fixed height, so long pasted text scrolls
            // inside the dialog instead of growing it.
            isFillViewport = true
            addView(etPreview, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ))
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (400 * context.resources.displayMetrics.density).toInt()
            )
        }

        // Button Row: CANCEL, PAST and SAVE
        val buttonLayout = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.END
            // Each of the three buttons has width 0 and weight 1, so they split the row equally
            // into thirds.
            weightSum = 3f
            setPadding(0, padding, 0, 0)
        }

        val btnCancel = Button(this).apply {
            text = "CANCEL"
            layoutParams = LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f
            )
        }
        val btnPast = Button(this).apply {
            text = "PAST"
            layoutParams = LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f
            )
        }
        val btnSave = Button(this).apply {
            text = "ထည့်မယ်"
            layoutParams = LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f
            )
        }
        buttonLayout.addView(btnCancel)
        buttonLayout.addView(btnPast)
        buttonLayout.addView(btnSave)

        dialogLayout.addView(tvTitle)
        dialogLayout.addView(tvStatus)
        dialogLayout.addView(scrollView)
        dialogLayout.addView(buttonLayout)

        // Because the dialog is not cancelable, back presses and outside touches don't close it;
        // only Cancel and a completed Save do. accumulatedValidItems belongs to this dialog
        // instance, so each new preview starts with an empty list.
        val dialog = AlertDialog.Builder(this)
            .setView(dialogLayout)
            .setCancelable(false)
            .create()

        // Keep track of valid items from previous attempts
        val accumulatedValidItems = mutableListOf<ParsedItem>()

        // Cancel closes the dialog
        btnCancel.setOnClickListener {
            dialog.dismiss()
        }

        btnPast.setOnClickListener {
            // Only the first clip item is used. coerceToText turns non-text items into text, and a
            // missing clip yields the empty string.
            val clip = clipboard.primaryClip
            val text = clip?.getItemAt(0)?.coerceToText(this)?.toString() ?: ""

            if (text.isNotEmpty()) {
                // A non-empty paste replaces the box's text entirely, and the accumulated list is
                // cleared below, so items kept from earlier partial attempts are dropped. An empty
                // clipboard leaves both untouched.
                etPreview.setText(text)
                etPreview.visibility = View.VISIBLE
                tvStatus.text = "'\u1011\u100a\u1037\u103a\u1019\u101a\u103a' \u1000\u102d\u102f\u1014\u103e\u102d\u1015\u103a\u104d \u101b\u103e\u1031\u1037\u1006\u1000\u103a\u1015\u102b"
                tvStatus.setTextColor(Color.BLUE)

                // Reset anything accumulated during previous failed attempts
                accumulatedValidItems.clear()
            } else {
                tvStatus.text = "Clipboard မရှိပါ"
            }
        }

        btnSave.setOnClickListener {
            // The text is trimmed, and a blank box skips parsing. Saving with an empty box and
            // earlier accumulated items therefore goes straight to the confirmation step with
            // those items alone.
            val currentText = etPreview.text.toString().trim()

            // Include previously accumulated valid items
            val allParsedItems = mutableListOf<ParsedItem>()
            // The accumulated items are copied first, so they come before this attempt's items in
            // the final order.
            allParsedItems.addAll(accumulatedValidItems)

            if (currentText.isNotBlank()) {
                try {
                    // If parsing throws, the catch below shows the message in the status line,
                    // keeps the accumulated list and leaves the dialog open.
                    val parsed = CopyLogic.parse(currentText)

                    // 1. If there are invalid lines in this attempt
                    if (parsed.invalidLines.isNotEmpty()) {
                        // If there are also valid items in this attempt, keep them and re-show only the invalid lines
                        if (parsed.successfulItems.isNotEmpty()) {
                            // Keep track of the valid items we found so far so we don't lose them
                            accumulatedValidItems.addAll(parsed.rawItems)

                            // Show only the invalid lines in the EditText
                            etPreview.setText(parsed.invalidLines.joinToString("\n"))
                            etPreview.visibility = View.VISIBLE
                            // Example: an attempt with some valid lines and two invalid ones adds
                            // its rawItems to accumulatedValidItems, leaves just those two lines
                            // in the box, and returns. Once a later attempt has no invalid lines,
                            // its rawItems are appended after the kept ones. The count shown is
                            // successfulItems.size.
                            tvStatus.text = "မှန်ကန်သော စာကြောင်းများ(${parsed.successfulItems.size})ကို သိမ်းဆည်းထားပါသည်။ ကျန်ရှိသော မှားယွင်းစာကြောင်းများကို ပြင်ဆင်ပီးထည့်ပါ။"
                            tvStatus.setTextColor(Color.BLACK)

                            // Don't save yet, wait for user to fix the rest and try again
                            return@setOnClickListener
                        } else {
                            // Nothing valid in this attempt, re-show all invalid lines for fixing
                            etPreview.setText(parsed.invalidLines.joinToString("\n"))
                            etPreview.visibility = View.VISIBLE
                            // An attempt with no valid items adds nothing to
                            // accumulatedValidItems. Items kept from earlier attempts remain for
                            // the next Save.
                            tvStatus.text = "မှားယွင်းသော စာကြောင်းများကို ပြင်ဆင်ပီးထည့်ပါ"
                            tvStatus.setTextColor(Color.RED)
                            return@setOnClickListener
                        }
                    }

                    // 2. No invalid lines in this attempt
                    // Combine with any accumulated valid items from previous attempts
                    allParsedItems.addAll(parsed.rawItems)
                } catch (e: Exception) {
                    tvStatus.text = "Error: ${e.message}"
                    return@setOnClickListener
                }
            }

            // 3. Final check: must have at least one item
            if (allParsedItems.isEmpty()) {
                // This is reached when the box is blank and nothing was accumulated, or when
                // parsing reported neither invalid lines nor raw items. The dialog stays open.
                Toast.makeText(this, "စာရင်းမရှိပါ", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // 4. Reconstruct the final ParseResult
            val finalResult = ParseResult(
                allParsedItems,
                mutableListOf(),
                emptyList(),
                emptyList(),
                allParsedItems.sumOf { it.amount }
            )

            // The dialog closes before the confirmation screen starts. Its accumulated list is not
            // cleared, but a later preview builds a new one.
            dialog.dismiss()

            // Open confirmation activity
            val intent = Intent(this, ClipboardConfirmationActivity::class.java)
            // ParseResult travels as an Intent extra, so its type must be one that putExtra
            // accepts. Its last constructor argument is the sum of amount over all items: for
            // example, amounts 100 and 250 give 350.
            intent.putExtra("parse_result", finalResult)
            intent.putExtra("sub_user_id", subUser.id)
            intent.putExtra("sub_user_name", subUser.username)
            intent.putExtra("parent_user_id", parentUserId)
            intent.putExtra("session_id", sessionId)
            // These are the session values onResume read last: 0 and an empty string when no
            // session is chosen.
            intent.putExtra("session_name", sessionName)
            startActivity(intent)
        }

        // Nothing is read from the clipboard until PAST is pressed, so the box starts empty.
        dialog.show()
    }
}
