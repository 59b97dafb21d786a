/*
 * Confirms a pasted list of items for a sub-user before it is stored as one voucher. The items
 * list is the shared state. onCreate fills it from the "parse_result" extra, the edit result
 * replaces it when ClipboardDetailActivity returns RESULT_OK, and both showItems and Save read it.
 * Save turns the items into a JSON array and posts it with the sub-user, parent and session ids,
 * the session name and a freshly summed total. On success it shows the returned voucher number and
 * closes.
 */
package galletix.Admin

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import java.text.DecimalFormat
import galletix.Admin.utils.ParseResult
import galletix.Admin.utils.ParsedItem
import org.json.JSONArray
import org.json.JSONObject

/**
 * Shows the items pasted for a sub-user with their total; Edit hands them to ClipboardDetailActivity
 * and takes back what it returns; Save stores them as one voucher, as the keypad does.
 */
class ClipboardConfirmationActivity : AppCompatActivity() {
    /**
     * The list starts empty, so without a ParseResult extra the screen shows no rows and Save
     * refuses.
     */
    private var items = ArrayList<ParsedItem>()

    /**
     * The as? cast only checks that the extra is an ArrayList; the element type is not verified at
     * runtime.
     */
    @Suppress("UNCHECKED_CAST")
    private val editItems = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val edited = result.data?.getSerializableExtra(ClipboardDetailActivity.RESULT_ITEMS) as? ArrayList<ParsedItem>
        // A cancelled edit, or a result without the items extra, leaves the current list
        // unchanged.
        if (result.resultCode == RESULT_OK && edited != null) {
            items = edited
            showItems()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list)
        (intent.getSerializableExtra("parse_result") as? ParseResult)?.let { items = ArrayList(it.rawItems) }
        val sessionName = intent.getStringExtra("session_name") ?: ""
        findViewById<TextView>(R.id.tvTitle).text = "${intent.getStringExtra("sub_user_name") ?: ""} - $sessionName"
        findViewById<View>(R.id.buttons).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<Button>(R.id.btnEdit).setOnClickListener {
            // The detail screen receives the items plus a text rebuilt as one "number amount" line
            // per item; for example, items 123/500 and 45/200 give "123 500\n45 200".
            editItems.launch(Intent(this, ClipboardDetailActivity::class.java)
                .putExtra(ClipboardDetailActivity.EXTRA_ITEMS, items)
                .putExtra(ClipboardDetailActivity.EXTRA_ORIGINAL_TEXT, items.joinToString("\n") { "${it.number} ${it.amount}" }))
        }
        findViewById<Button>(R.id.btnSave).setOnClickListener {
            if (items.isEmpty()) {
                Toast.makeText(this, "စာရင်းမရှိပါ", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val jsonArray = JSONArray()
            // Each item becomes {"number", "amount"}, and Api.form URL-encodes the array's string
            // form.
            items.forEach { jsonArray.put(JSONObject().put("number", it.number).put("amount", it.amount)) }
            // The total is summed from the current items, so it still matches after an edit.
            // Missing int extras are posted as 0.
            val postData = Api.form("sub_user_id" to intent.getIntExtra("sub_user_id", 0),
                "parent_user_id" to intent.getIntExtra("parent_user_id", 0), "total_amount" to items.sumOf { it.amount },
                "session_id" to intent.getIntExtra("session_id", 0), "session_name" to sessionName,
                "items" to jsonArray, "admin_bypass" to true)
            // Only a "success" answer closes the screen; any other answer makes Api.call show the
            // server's message, and the screen stays open for a retry.
            Api.call(this, "https://keypad-backend.example/backend/add_voucher.php", postData) { json ->
                Toast.makeText(this, "စာရင်းတင်ပြီးပါပြီ - Voucher #${json.optInt("voucher_no")}", Toast.LENGTH_SHORT).show()
                finish()
            }
        }
        // The first render happens here; after that, only an edit result refreshes the view.
        showItems()
    }

    private fun showItems() {
        // "#,###" groups thousands and drops fractions, so 12500 shows as "12,500".
        val format = DecimalFormat("#,###")
        findViewById<TextView>(R.id.tvTotal).text = "Total: ${format.format(items.sumOf { it.amount })}"
        findViewById<ListView>(R.id.listView).adapter =
            ArrayAdapter(this, android.R.layout.simple_list_item_1, items.map { "${it.number}  ${format.format(it.amount)}" })
    }
}
