/*
 * Tests the settings screen and AddTimeActivity against the backend. The first test shows that
 * choosing admin 2 lists only that admin's sales times, and that saving stores the admin, time id,
 * time name and today's date in AdminPrefs. It also shows that the broker list then has only admin
 * 2's broker, with sales from the saved session alone. The second test checks the add-time form's
 * refusals and that editing by id changes the one existing row.
 */
package galletix.Admin

import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.AnnotatedString
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputEditText
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsTest : BackendTest() {
    private fun times() = backend("get_times.php").getJSONArray("data")

    @Test fun settingsAreSavedAndSentByBrokerList() {
        backend("add_time.php", "time" to "Evening", "commission" to 10, "ratio" to 80, "tut_ratio" to 5, "admin_id" to 1)
        // Evening belongs to admin 1 and Morning to admin 2, so Morning is time id 2.
        backend("add_time.php", "time" to "Morning", "commission" to 10, "ratio" to 80, "tut_ratio" to 5, "admin_id" to 2)
        for (admin in 1..2) backend("add_user.php", "username" to "U$admin", "password" to "p", "commission_rate" to 10,
            "compensation" to 85, "tut_ratio" to 5, "admin_id" to admin)
        backend("add_sub_user.php", "parent_user_id" to 2, "username" to "S", "commission_rate" to 5)
        // Broker 2's sub-user gets 500 in session 2 and 300 in session 1. A row showing Sales 500
        // therefore means only the saved session is counted.
        for ((session, amount) in listOf(2 to 500, 1 to 300)) backend("add_voucher.php", "sub_user_id" to 1, "parent_user_id" to 2,
            "total_amount" to amount, "session_id" to session, "session_name" to "", "items" to """[{"number":"123","amount":$amount}]""", "admin_bypass" to true)

        val account = start(AccountActivity::class.java)
        nodes(account).first { it.config.contains(SemanticsActions.SetText) }.config[SemanticsActions.SetText].action!!(AnnotatedString("2"))
        // The condition holds only once Evening is gone and Morning is shown, that is, after the
        // times have reloaded for admin 2.
        waitFor("the admin's times") { texts(account) == texts(account).filter { it != "Evening" } && "Morning" in texts(account) }
        click(account, "Morning")
        click(account, "Save")
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("AdminPrefs", Context.MODE_PRIVATE)
        assertEquals(2, prefs.getInt("admin_id", 0))
        assertEquals(2, prefs.getInt("selected_time_id", 0))
        assertEquals("Morning", prefs.getString("selected_time_str", ""))
        // The saved date is today's date in yyyy-MM-dd format.
        assertEquals(SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date()), prefs.getString("selected_date", ""))

        val brokers = start(UserListActivity::class.java)
        waitFor("the admin's brokers") { list(brokers).adapter?.itemCount == 1 }
        val row = rowText(brokers, 0)
        // Passing the row text as the message shows it when the assertion fails.
        assertTrue(row, row.startsWith("#1  U2") && "Sales 500 " in row)

        click(account, "Back")
        assertTrue(account.isFinishing)
    }

    @Test fun addTimeChecksFieldsAndEditsById() {
        // The first added time gets id 1, which is the id the edit below relies on.
        backend("add_time.php", "time" to "Noon", "commission" to 10, "ratio" to 80, "tut_ratio" to 5, "admin_id" to 0)
        val add = start(AddTimeActivity::class.java)
        add.findViewById<FloatingActionButton>(R.id.btnSave).performClick()
        // An empty form is refused with a toast before anything is sent.
        assertEquals("Please fill all fields", ShadowToast.getTextOfLatestToast())

        val edit = start(AddTimeActivity::class.java, "id" to 1, "time" to "Noon", "commission" to 10, "ratio" to 80, "tut_ratio" to 5)
        edit.findViewById<TextInputEditText>(R.id.etCommission).setText("101")
        edit.findViewById<FloatingActionButton>(R.id.btnSave).performClick()
        assertEquals("Commission must be between 0 and 100", ShadowToast.getTextOfLatestToast())
        edit.findViewById<TextInputEditText>(R.id.etCommission).setText("12")
        edit.findViewById<TextInputEditText>(R.id.etTime).setText("Noon 2")
        edit.findViewById<FloatingActionButton>(R.id.btnSave).performClick()
        waitFor("saved") { edit.isFinishing }
        times().getJSONObject(0).let { assertEquals("Noon 2", it.getString("time")); assertEquals(12, it.getInt("commission")) }
        // There is still one row, so the edit replaced Noon rather than adding a time.
        assertEquals(1, times().length())
    }
}
