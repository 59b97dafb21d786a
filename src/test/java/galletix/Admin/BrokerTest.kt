/*
 * Robolectric tests of the broker screens: the list's loading, name search, active toggle and
 * delete, the add and edit form's checks, and the per-broker numbers and vouchers totals. Each
 * test first seeds rows with backend calls. It then opens an activity and checks both what the
 * screen shows and what the backend holds afterwards, so a change that only updates the UI or only
 * the backend fails.
 */
package galletix.Admin

import android.content.DialogInterface
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputEditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BrokerTest : BackendTest() {
    /**
     * All brokers get commission 10, which the row shows as "(10%)". The default admin 0 is also
     * the admin ID read from AdminPrefs when nothing is saved, so these brokers are the ones the
     * list shows here.
     */
    private fun addUser(name: String, admin: Int = 0) =
        backend("add_user.php", "username" to name, "password" to "pw", "commission_rate" to 10, "compensation" to 85, "tut_ratio" to 5, "admin_id" to admin)

    /**
     * Turns the backend's data array into a list of JSONObjects, kept in the order the backend
     * returns them.
     */
    private fun users() = backend("get_users.php").getJSONArray("data").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    @Test fun brokerListLoadsSearchesTogglesAndDeletes() {
        // The names are chosen so that the search can be told apart from a plain substring match.
        listOf("Aung Aung", "Aung", "Ba").forEach { addUser(it) }
        val activity = start(UserListActivity::class.java)
        waitFor("rows") { list(activity).adapter?.itemCount == 3 }
        val search = activity.findViewById<TextView>(R.id.etSearchName)
        search.text = "aung"
        // "aung" keeps only one row, although "Aung Aung" and "Aung" both contain it when case is
        // ignored. The search therefore ignores case but does not keep every name that contains
        // the typed text.
        assertEquals(1, list(activity).adapter!!.itemCount)
        search.text = "au"
        assertEquals(2, list(activity).adapter!!.itemCount)
        // Clearing the search brings back all three rows, so the row positions used below refer to
        // the full list.
        search.text = ""

        // Row 0 is the first broker added. It is numbered #1 and shows its rate and zero sales,
        // since no vouchers exist yet.
        assertTrue(rowText(activity, 0).startsWith("#1  Aung Aung  (10%)\nSales 0"))
        clickRow(activity, 0, "Active")
        // The toggle counts only once the backend's is_active for that same first broker has
        // dropped to 0, not when the row merely changes on screen.
        waitFor("toggle sent") { users()[0].getInt("is_active") == 0 }

        // Row 2 is Ba. The delete happens only after the dialog's positive button is pressed, and
        // the remaining two brokers keep their order.
        clickRow(activity, 2, "Delete")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("deleted") { list(activity).adapter?.itemCount == 2 }
        assertEquals(listOf("Aung Aung", "Aung"), users().map { it.getString("username") })
    }

    @Test fun addAndEditBroker() {
        val list = start(UserListActivity::class.java)
        list.findViewById<FloatingActionButton>(R.id.fabAdd).performClick()
        val add = start(AddUserActivity::class.java)
        // The FAB only starts AddUserActivity. The test builds that activity itself and checks
        // that the started intent names it.
        assertEquals(AddUserActivity::class.java.name, shadowOf(list).nextStartedActivity.component!!.className)
        val fields = listOf(R.id.etUsername, R.id.etPassword, R.id.etCommission, R.id.etCompensation, R.id.etTutRatio)
            .map { add.findViewById<TextInputEditText>(it) }
        // Commission 101 is above the range, so the first save is refused with a toast.
        fields.zip(listOf("Kyaw", "secret", "101", "85", "5")).forEach { (f, v) -> f.setText(v) }
        add.findViewById<FloatingActionButton>(R.id.btnSave).performClick()
        assertEquals("Commission must be between 0 and 100", ShadowToast.getTextOfLatestToast())
        fields[2].setText("12")
        add.findViewById<FloatingActionButton>(R.id.btnSave).performClick()
        // A finishing activity is the sign that the second save, with commission 12, succeeded.
        // single() then proves that only one broker was added.
        waitFor("added") { add.isFinishing }
        assertEquals("Kyaw", users().single().getString("username"))

        val shown = start(UserListActivity::class.java)
        waitFor("row") { list(shown).adapter?.itemCount == 1 }
        clickRow(shown, 0, "Edit")
        // Building the form from the intent that Edit started is what loads the chosen broker into
        // it.
        val edit = org.robolectric.Robolectric.buildActivity(AddUserActivity::class.java, shadowOf(shown).nextStartedActivity).setup().get()
        // An empty password is refused even when editing, with the same message as an incomplete
        // add.
        edit.findViewById<TextInputEditText>(R.id.etPassword).setText("")
        edit.findViewById<FloatingActionButton>(R.id.btnSave).performClick()
        assertEquals("Please fill all fields", ShadowToast.getTextOfLatestToast())
        edit.findViewById<TextInputEditText>(R.id.etPassword).setText("new")
        edit.findViewById<TextInputEditText>(R.id.etCommission).setText("15")
        edit.findViewById<FloatingActionButton>(R.id.btnSave).performClick()
        waitFor("updated") { edit.isFinishing }
        // The same single broker now has rate 15 and the new password, so the edit updated it
        // rather than adding another.
        users().single().let { assertEquals(15, it.getInt("commission_rate")); assertEquals("new", it.getString("password")) }
    }

    @Test fun brokerNumbersAndVouchers() {
        addUser("Ko")
        backend("add_sub_user.php", "parent_user_id" to 1, "username" to "S1", "commission_rate" to 5)
        backend("add_sub_user.php", "parent_user_id" to 1, "username" to "S2", "commission_rate" to 5)
        // Each sub-user's voucher holds 123:500 plus 0ss:200 (011 for S1, 022 for S2), 700 each,
        // 1,400 for the broker.
        for (sub in 1..2) backend("add_voucher.php", "sub_user_id" to sub, "parent_user_id" to 1, "total_amount" to 700,
            "session_id" to 0, "session_name" to "", "items" to """[{"number":"123","amount":500},{"number":"0$sub$sub","amount":200}]""", "admin_bypass" to true)
        val numbers = start(UserNumbersActivity::class.java, "user_id" to 1, "user_name" to "Ko")
        // The numbers screen merges equal numbers across vouchers: 123 sums to 500 + 500 = 1,000,
        // while 011 and 022 stay at 200. That gives three rows.
        waitFor("numbers") { numbers.findViewById<ListView>(R.id.listView).adapter?.count == 3 }
        assertEquals("Total: 1,400", numbers.findViewById<TextView>(R.id.tvTotal).text)
        // 123 comes last, after 011 and 022.
        assertEquals("123  1,000", numbers.findViewById<ListView>(R.id.listView).adapter.getItem(2))
        val vouchers = start(UserVouchersActivity::class.java, "user_id" to 1, "user_name" to "Ko")
        waitFor("vouchers") { vouchers.findViewById<ListView>(R.id.listView).adapter?.count == 2 }
        // The second row is S2's 700 voucher and reads "#1". The vouchers screen's total is the
        // same 1,400 as the numbers screen's.
        assertEquals("#1  S2  700", vouchers.findViewById<ListView>(R.id.listView).adapter.getItem(1))
        assertEquals("Total: 1,400", vouchers.findViewById<TextView>(R.id.tvTotal).text)
    }
}
