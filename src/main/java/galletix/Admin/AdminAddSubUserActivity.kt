/*
 * Creates or edits a sub-user under the broker named by the "parent_user_id" extra. A positive
 * "id" extra prefills the username and commission and sends the save to the update script with
 * that id appended; otherwise the add script is used. Only the commission is range-checked
 * (0..100) before Api.save posts the form and closes the screen on success.
 */
package galletix.Admin

import android.os.Bundle
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputEditText

/** Adds a sub-user under parent_user_id, or edits the one whose values the sub-user list passes (extra "id"). */
class AdminAddSubUserActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_admin_add_sub_user)
        val etUsername = findViewById<TextInputEditText>(R.id.etUsername)
        val etCommission = findViewById<TextInputEditText>(R.id.etCommission)
        // This defaults to 0 when the caller omits it and is posted unchanged.
        val parentUserId = intent.getIntExtra("parent_user_id", 0)
        val editId = intent.getIntExtra("id", 0)
        if (editId > 0) {
            etUsername.setText(intent.getStringExtra("username"))
            // The commission is read from the "commission_rate" extra, not "commission" as on the
            // broker form.
            etCommission.setText(intent.getIntExtra("commission_rate", 0).toString())
        }
        findViewById<ImageView>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<FloatingActionButton>(R.id.btnSave).setOnClickListener {
            val username = etUsername.text.toString().trim()
            val commissionStr = etCommission.text.toString().trim()
            // Both fields must be non-empty after trimming; this form collects no password.
            if (username.isEmpty() || commissionStr.isEmpty()) {
                Toast.makeText(this, "Please fill all fields", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val commission = Api.inRange(this, commissionStr, "Commission", 100) ?: return@setOnClickListener
            var postData = Api.form("parent_user_id" to parentUserId, "username" to username, "commission_rate" to commission)
            if (editId > 0) postData += "&id=$editId"
            Api.save(this, "https://service-host.example/backend/" + if (editId > 0) "update_sub_user.php" else "add_sub_user.php", postData)
        }
    }
}
