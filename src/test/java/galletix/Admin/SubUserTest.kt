/*
 * Tests a broker's sub-user screens: AdminSubUserListActivity's loading, title, search, keypad
 * launch and delete, and AdminAddSubUserActivity's add and edit. seed() creates broker Ko and its
 * sub-users, each at 7%. The tests check the screen, the backend rows, and
 * CommissionActivity.staticCommissionList, which holds the list's shown rows as Commission
 * entries.
 */
package galletix.Admin

import android.content.DialogInterface
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputEditText
import galletix.Admin.keypad.AdminKeypadActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SubUserTest : BackendTest() {
    /**
     * Returns broker 1's sub-users in the order the backend gives them.
     */
    private fun subUsers() = backend("get_sub_users.php", "parent_user_id" to 1).getJSONArray("data")
        .let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    private fun seed(vararg names: String) {
        // Ko is the only user added, and every call here uses parent_user_id 1, on the assumption
        // that Ko gets that id.
        backend("add_user.php", "username" to "Ko", "password" to "p", "commission_rate" to 10, "compensation" to 85, "tut_ratio" to 5, "admin_id" to 0)
        names.forEach { backend("add_sub_user.php", "parent_user_id" to 1, "username" to it, "commission_rate" to 7) }
    }

    @Test fun subUserListLoadsSearchesFillsCommissionsAndDeletes() {
        seed("Mya", "Mya Mya", "Hla")
        val activity = start(AdminSubUserListActivity::class.java, "parent_user_id" to 1, "parent_user_name" to "Ko")
        waitFor("rows") { list(activity).adapter?.itemCount == 3 }
        assertEquals("Ko - ထိုးသားစာရင်း", activity.findViewById<TextView>(R.id.tvTitle).text)
        // Before any search, the static list holds all three sub-users in their shown order.
        assertEquals(listOf("Mya", "Mya Mya", "Hla"), CommissionActivity.staticCommissionList.map { it.name })
        activity.findViewById<TextView>(R.id.etSearchName).text = "mya"
        assertEquals(1, list(activity).adapter!!.itemCount)
        // The static list follows the search. After "mya" it holds only Mya, with id "1" and rate
        // 7, just like the single row shown.
        assertEquals(listOf(Commission("1", "Mya", 7)), CommissionActivity.staticCommissionList)
        activity.findViewById<TextView>(R.id.etSearchName).text = ""

        clickRow(activity, 2, "Keypad")
        shadowOf(activity).nextStartedActivity.let {
            assertEquals(AdminKeypadActivity::class.java.name, it.component!!.className)
            // Row 2 is Hla, sub-user 3. Its Keypad button passes Hla's own id and its parent's id.
            assertEquals(3, it.getIntExtra("sub_user_id", 0))
            assertEquals(1, it.getIntExtra("parent_user_id", 0))
        }
        clickRow(activity, 0, "Delete")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("deleted") { list(activity).adapter?.itemCount == 2 }
        assertEquals(listOf("Mya Mya", "Hla"), subUsers().map { it.getString("username") })
        // After Mya is deleted, Mya Mya shows as #1 although its id is 2, with zero sales,
        // commission and net.
        assertEquals("#1  Mya Mya  (7%)\nSales 0  Commission 0  Net 0", rowText(activity, 0))
    }

    @Test fun addAndEditSubUser() {
        seed()
        val activity = start(AdminSubUserListActivity::class.java, "parent_user_id" to 1, "parent_user_name" to "Ko")
        activity.findViewById<FloatingActionButton>(R.id.fabAdd).performClick()
        val add = Robolectric.buildActivity(AdminAddSubUserActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        add.findViewById<TextInputEditText>(R.id.etUsername).setText("Tun")
        add.findViewById<FloatingActionButton>(R.id.btnSave).performClick()
        // Only the name is filled, so save is refused.
        assertEquals("Please fill all fields", ShadowToast.getTextOfLatestToast())
        add.findViewById<TextInputEditText>(R.id.etCommission).setText("8")
        add.findViewById<FloatingActionButton>(R.id.btnSave).performClick()
        waitFor("added") { add.isFinishing }

        val shown = start(AdminSubUserListActivity::class.java, "parent_user_id" to 1, "parent_user_name" to "Ko")
        waitFor("row") { list(shown).adapter?.itemCount == 1 }
        clickRow(shown, 0, "Edit")
        val edit = Robolectric.buildActivity(AdminAddSubUserActivity::class.java, shadowOf(shown).nextStartedActivity).setup().get()
        // Edit opens the form already holding the sub-user's current name.
        assertEquals("Tun", edit.findViewById<TextInputEditText>(R.id.etUsername).text.toString())
        edit.findViewById<TextInputEditText>(R.id.etCommission).setText("9")
        edit.findViewById<FloatingActionButton>(R.id.btnSave).performClick()
        waitFor("updated") { edit.isFinishing }
        // single() shows that the edit kept one row, now with rate 9 under the same name.
        subUsers().single().let { assertEquals("Tun", it.getString("username")); assertEquals(9, it.getInt("commission_rate")) }
    }
}
