/*
 * Lets an admin create a broker or edit an existing one through a five-field form. When the
 * launching intent carries a positive "id", the fields are prefilled from its extras and Save
 * posts to the update script with that id appended; otherwise it posts to the add script. Save
 * needs every field non-empty and checks the three numeric fields with Api.inRange. It tags the
 * form with the admin id stored in AdminPrefs, and Api.save closes the screen only after the
 * server answers "success".
 */
package galletix.Admin

import android.os.Bundle
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputEditText

/** Adds a broker, or edits the one whose values UserListActivity passes (extra "id"). */
class AddUserActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_user)
        val etUsername = findViewById<TextInputEditText>(R.id.etUsername)
        val etPassword = findViewById<TextInputEditText>(R.id.etPassword)
        val etCommission = findViewById<TextInputEditText>(R.id.etCommission)
        val etCompensation = findViewById<TextInputEditText>(R.id.etCompensation)
        val etTutRatio = findViewById<TextInputEditText>(R.id.etTutRatio)
        // A missing extra reads as 0, which means a new broker; only a positive id switches to
        // edit mode.
        val editId = intent.getIntExtra("id", 0)
        if (editId > 0) {
            etUsername.setText(intent.getStringExtra("username"))
            etPassword.setText(intent.getStringExtra("password"))
            etCommission.setText(intent.getIntExtra("commission", 0).toString())
            etCompensation.setText(intent.getIntExtra("compensation", 0).toString())
            etTutRatio.setText(intent.getIntExtra("tut_ratio", 0).toString())
        }
        findViewById<ImageView>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<FloatingActionButton>(R.id.btnSave).setOnClickListener {
            // The list order fixes the indexes used below: 0 username, 1 password, 2 commission, 3
            // compensation, 4 tut ratio.
            val texts = listOf(etUsername, etPassword, etCommission, etCompensation, etTutRatio).map { it.text.toString().trim() }
            if (texts.any { it.isEmpty() }) {
                Toast.makeText(this, "Please fill all fields", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Each check shows its own toast and gives null, so the first bad field stops the
            // save; for example, commission "150" fails against max 100, and "abc" fails because
            // it becomes -1.
            val commission = Api.inRange(this, texts[2], "Commission", 100) ?: return@setOnClickListener
            val compensation = Api.inRange(this, texts[3], "Compensation", 999) ?: return@setOnClickListener
            val tutRatio = Api.inRange(this, texts[4], "Tut Ratio", 999) ?: return@setOnClickListener
            // If no admin id was ever stored, 0 is posted.
            val adminId = getSharedPreferences("AdminPrefs", MODE_PRIVATE).getInt("admin_id", 0)
            var postData = Api.form("username" to texts[0], "password" to texts[1], "commission_rate" to commission,
                "compensation" to compensation, "tut_ratio" to tutRatio, "admin_id" to adminId)
            // The id is appended outside Api.form; being an Int, it needs no encoding.
            if (editId > 0) postData += "&id=$editId"
            Api.save(this, "https://api.example/backend/" + if (editId > 0) "update_user.php" else "add_user.php", postData)
        }
    }
}
