package galletix.Admin

import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.text.DecimalFormat
import galletix.Admin.keypad.AdminKeypadActivity
import org.json.JSONObject

/**
 * A broker's numbers (amounts summed per number) in the current session, with their total. The
 * subclasses below show vouchers instead, or the same for one sub-user: one screen serves all four.
 */
open class UserNumbersActivity : AppCompatActivity() {
    /** Prefix of the extras and of the query: "user" or "sub_user". */
    protected open val owner = "user"
    /**
     * false lists numbers from get_numbers.php, summing "amount"; true lists vouchers from
     * get_vouchers.php, summing "total_amount".
     */
    protected open val vouchers = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list)
        // Extra names follow owner, e.g. "sub_user_name" and "sub_user_id".
        val name = intent.getStringExtra("${owner}_name") ?: ""
        findViewById<TextView>(R.id.tvTitle).text = "$name - " + if (vouchers) "Vouchers" else "Numbers"
        findViewById<ImageView>(R.id.btnBack).setOnClickListener { finish() }
    }

    // Loaded on every resume, so a voucher that took more items shows its new total.
    override fun onResume() {
        super.onResume()
        // A session id of 0 means none is chosen, and session_id is then left out of the query.
        val sessionId = getSharedPreferences("AdminPrefs", MODE_PRIVATE).getInt("selected_time_id", 0)
        // For example, a sub-user voucher list with id 5 and session 3 asks
        // get_vouchers.php?sub_user_id=5&session_id=3.
        val address = "https://api.example/backend/" + (if (vouchers) "get_vouchers.php" else "get_numbers.php") +
            "?${owner}_id=${intent.getIntExtra("${owner}_id", 0)}" + if (sessionId > 0) "&session_id=$sessionId" else ""
        Api.call(this, address, null) { json ->
            val data = json.getJSONArray("data")
            val rows = (0 until data.length()).map { data.getJSONObject(it) }
            val format = DecimalFormat("#,###")
            val total = rows.sumOf { it.getDouble(if (vouchers) "total_amount" else "amount") }
            findViewById<TextView>(R.id.tvTotal).text = "Total: ${format.format(total)}"
            val lines = rows.map {
                if (vouchers) "#${it.getInt("voucher_no")}  ${it.getString("username")}  ${format.format(it.getDouble("total_amount"))}"
                else "${it.getString("number")}  ${format.format(it.getDouble("amount"))}"
            }
            val listView = findViewById<ListView>(R.id.listView)
            listView.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, lines)
            // rows and lines share one order, so the tapped position names the row it shows.
            listView.setOnItemClickListener { _, _, position, _ -> onRowClick(rows[position]) }
        }
    }

    /**
     * Does nothing by default; only the sub-user voucher list reacts to a tap.
     */
    protected open fun onRowClick(row: JSONObject) {}
}

class UserVouchersActivity : UserNumbersActivity() {
    override val vouchers = true
}

/**
 * The same numbers list, keyed by sub_user_id instead of user_id.
 */
class AdminSubUserNumbersActivity : UserNumbersActivity() {
    override val owner = "sub_user"
}

/** A sub-user's vouchers; a tap on one opens the keypad to add items to it. */
class AdminSubUserVouchersActivity : UserNumbersActivity() {
    override val owner = "sub_user"
    override val vouchers = true

    /**
     * The sub-user ids come from this screen's own intent, because the voucher row carries only
     * its id.
     */
    override fun onRowClick(row: JSONObject) {
        val intent = Intent(this, AdminKeypadActivity::class.java)
        intent.putExtra("voucher_id", row.getInt("id"))
        intent.putExtra("is_add_to_voucher", true)
        intent.putExtra("sub_user_id", this.intent.getIntExtra("sub_user_id", 0))
        intent.putExtra("sub_user_name", this.intent.getStringExtra("sub_user_name"))
        intent.putExtra("parent_user_id", this.intent.getIntExtra("parent_user_id", 0))
        startActivity(intent)
    }
}
