/*
 * Runs AdminKeypadActivity under Robolectric against the backend set up by BackendTest. seed
 * creates a user and a sub-user over HTTP, the keypad is started with their ids and driven by
 * clicking labelled Compose controls, and the saved voucher and numbers are read back from the
 * backend. waitFor is needed because the app's network threads post their results back to the main
 * looper.
 */
package galletix.Admin.keypad

import android.app.Activity
import android.content.Intent
import android.widget.ListView
import galletix.Admin.AdminSubUserVouchersActivity
import galletix.Admin.BackendTest
import galletix.Admin.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class KeypadJobTest : BackendTest() {
    /**
     * Returns the new user id and sub-user id from the backend's responses.
     */
    private fun seed(): Pair<Int, Int> {
        val u = backend("add_user.php", "username" to "u", "password" to "p", "commission_rate" to 10,
            "compensation" to 0, "tut_ratio" to 80, "admin_id" to 1).getInt("id")
        return u to backend("add_sub_user.php", "parent_user_id" to u, "username" to "s", "commission_rate" to 5).getInt("id")
    }

    private fun intent(c: Class<*>, u: Int, s: Int) = Intent(RuntimeEnvironment.getApplication(), c)
        .putExtra("sub_user_id", s).putExtra("sub_user_name", "s").putExtra("parent_user_id", u)

    private fun keypad(i: Intent, keys: String): Activity {
        val a = Robolectric.buildActivity(AdminKeypadActivity::class.java, i).setup().get()
        // Each word is the text of a clickable control, pressed in order; a word with no matching
        // control throws.
        keys.split(" ").forEach { click(a, it) }
        return a
    }

    /**
     * Session 3 is the same one the keypad is started with, so only that session's vouchers are
     * listed.
     */
    private fun voucher(s: Int) = backend("get_vouchers.php", "sub_user_id" to s, "session_id" to 3).getJSONArray("data")

    @Test fun keypadSavesVoucher() {
        val (u, s) = seed()
        val a = keypad(intent(AdminKeypadActivity::class.java, u, s).putExtra("session_id", 3).putExtra("session_name", "AM"),
            "1 2 3 5 0 0 OK Keyword ခွေ 4 5 6 Enter 1 0 0 OK Submit Confirm")
        waitFor("voucher") { voucher(s).length() == 1 }
        waitFor("finish") { a.isFinishing }
        assertEquals(1100, voucher(s).getJSONObject(0).getInt("total_amount"))
        val items = backend("get_numbers.php", "sub_user_id" to s).getJSONArray("data")
        // Numbers are expected in ascending order, each with its summed amount.
        assertEquals("123=500 456=100 465=100 546=100 564=100 645=100 654=100", (0 until items.length())
            .joinToString(" ") { items.getJSONObject(it).run { getString("number") + "=" + getInt("amount") } })
    }

    @Test fun voucherRowAddsItemsThroughKeypad() {
        val (u, s) = seed()
        // The voucher starts with one item, 111 at 100.
        val id = backend("add_voucher.php", "sub_user_id" to s, "parent_user_id" to u, "total_amount" to 100, "session_id" to 3,
            "session_name" to "AM", "items" to """[{"number":"111","amount":100}]""", "admin_bypass" to true).getInt("voucher_id")
        val list = Robolectric.buildActivity(AdminSubUserVouchersActivity::class.java,
            intent(AdminSubUserVouchersActivity::class.java, u, s)).setup().get()
        val lv = list.findViewById<ListView>(R.id.listView)
        waitFor("rows") { lv.adapter?.count == 1 }
        // Clicking the row should start the keypad in add-to-voucher mode, carrying this voucher's
        // id.
        lv.performItemClick(lv.adapter.getView(0, null, lv), 0, 0)
        val next = shadowOf(list).nextStartedActivity
        assertEquals(true, next.getBooleanExtra("is_add_to_voucher", false))
        assertEquals(id, next.getIntExtra("voucher_id", 0))
        // This adds 234 at 50, so the voucher total is expected to go from 100 to 150.
        val a = keypad(next, "2 3 4 5 0 OK Submit Confirm")
        waitFor("items added") { voucher(s).getJSONObject(0).getInt("total_amount") == 150 }
        waitFor("finish") { a.isFinishing }
    }
}
