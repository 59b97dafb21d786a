/*
 * Drives the clipboard dialog on a sub-user's row from start to end. The test puts text on the
 * system clipboard and presses PAST to load it into the dialog's box, then presses the save label
 * to keep the parsed items. Once no invalid lines are left, the dialog closes and
 * ClipboardConfirmationActivity saves a voucher to the backend. The top-level helpers find views
 * by button label or by id in any view tree, and dialog() sets the sub and list fields that the
 * rest of each test reads.
 */
package galletix.Admin

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import galletix.Admin.utils.ParseResult
import galletix.Admin.utils.ParsedItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Lists a view and all its descendants depth first, each parent before its children.
 */
fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
/**
 * Clicks the first Button whose text equals the label. first throws when no button matches.
 */
fun View.press(text: String) = views(this).first { it is Button && it.text == text }.performClick()
fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

@RunWith(RobolectricTestRunner::class)
class ClipboardPasteTest : BackendTest() {
    // sub and list are set only by dialog(), so each test must call it before using them.
    private var sub = 0
    private lateinit var list: AdminSubUserListActivity
    // Each read takes the next started intent. A null result means nothing has been started since
    // the last read.
    private val started get() = shadowOf(list).nextStartedActivity
    private val save = "ထည့်မယ်"

    /** Seeds a sub-user, opens its row's clipboard dialog with [clip] on the clipboard; gives the dialog. */
    private fun dialog(clip: String): View {
        val user = backend("add_user.php", "username" to "u", "password" to "p", "commission_rate" to 10,
            "compensation" to 0, "tut_ratio" to 0, "admin_id" to 1).getInt("id")
        // Ids come from the backend's replies, so the sub-user id matches whatever the backend
        // assigns.
        sub = backend("add_sub_user.php", "parent_user_id" to user, "username" to "s", "commission_rate" to 5).getInt("id")
        list = Robolectric.buildActivity(AdminSubUserListActivity::class.java,
            Intent().putExtra("parent_user_id", user).putExtra("parent_user_name", "u")).setup().get()
        val rv = list.findViewById<RecyclerView>(R.id.recyclerView)
        waitFor("row") { rv.findViewHolderForAdapterPosition(0) != null }
        list.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("", clip))
        rv.findViewHolderForAdapterPosition(0)!!.itemView.press("Clipboard")
        // Returns the newest dialog's decor view, so press and box search only that dialog's
        // views.
        return ShadowDialog.getLatestDialog().window!!.decorView
    }

    // The dialog holds exactly one EditText, and single() fails if that changes.
    private fun box(d: View) = views(d).filterIsInstance<EditText>().single()

    @Test fun pasteFixConfirmAndSaveVoucher() {
        val d = dialog("123 500 R\n12 500\nhello")
        d.press("PAST"); d.press(save)
        assertEquals("12 500", box(d).text.toString())
        box(d).setText("124 500"); d.press(save)
        // Once 124 500 is fixed nothing invalid remains, so save closes the dialog and starts the
        // confirmation screen.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        val confirm = Robolectric.buildActivity(ClipboardConfirmationActivity::class.java, started).setup().get()
        confirm.findViewById<View>(R.id.btnSave).performClick()
        waitFor("save") { confirm.isFinishing }
        val v = backend("get_vouchers.php", "sub_user_id" to sub).getJSONArray("data")
        assertEquals(1, v.length())
        // 123 500 R gives six permutations at 500 (3,000), and 124 500 adds one more, making 3,500
        // in a single voucher.
        assertEquals(3500, v.getJSONObject(0).getInt("total_amount"))
        val n = backend("get_numbers.php", "sub_user_id" to sub).getJSONArray("data")
        // 124 sorts in among 123's permutations, and every number carries the same 500.
        assertEquals("123 124 132 213 231 312 321 / 500", (0 until n.length()).joinToString(" ") {
            n.getJSONObject(it).getString("number") } + " / " + (0 until n.length()).map { n.getJSONObject(it).getInt("amount") }.toSet().single())
    }

    @Test fun dialogKeepsGoodItemsUntilRepastedAndBlankBoxSavesThem() {
        val d = dialog("")
        d.press("PAST")
        // With an empty clipboard the message appears in a visible TextView that is not a button.
        assertEquals("Clipboard မရှိပါ", views(d).filterIsInstance<TextView>().first { it.isShown && it !is Button }.text)
        d.press(save) // nothing pasted, nothing kept: stays open
        list.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("", "123 500\n12 5"))
        // Each save keeps 123:500 and leaves 12 5 in the box. Because the second PAST drops the
        // first save's items, only one 123:500 ends up kept.
        d.press("PAST"); d.press(save); d.press("PAST"); d.press(save) // the second paste drops the first's items
        d.press(save) // only bad lines: kept as they are
        assertEquals("12 5", box(d).text.toString())
        // While invalid lines stay in the box, no confirmation screen has been started.
        assertNull(started)
        box(d).setText(""); d.press(save)
        // Clearing the box and saving sends the kept items on as parse_result, which holds just
        // 123:500.
        assertEquals(listOf(ParsedItem("123", 500)), (started.getSerializableExtra("parse_result") as ParseResult).rawItems)
    }
}
