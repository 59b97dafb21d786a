/*
 * Tests the round trip from ClipboardConfirmationActivity to ClipboardDetailActivity and back,
 * starting from three parsed items worth 500, 300 and 200. Each test reaches the detail screen
 * through the Edit button and changes rows there. It then either saves, checking the items in the
 * result intent and the confirmation total once that result is delivered, or cancels, checking
 * that the confirmation keeps its original items.
 */
package galletix.Admin

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import galletix.Admin.utils.CopyLogic
import galletix.Admin.utils.ParsedItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ClipboardDetailTest {
    /**
     * JUnit builds a new test instance for each test, so every test starts from a fresh
     * confirmation with a 1,000 total.
     */
    private val confirm = Robolectric.buildActivity(ClipboardConfirmationActivity::class.java,
        Intent().putExtra("parse_result", CopyLogic.parse("123 500\n456 300\n789 200"))).setup().get()
    private lateinit var started: Intent
    private fun edit(): ClipboardDetailActivity {
        confirm.findViewById<View>(R.id.btnEdit).performClick()
        // The started intent is kept so that receiveResult can later deliver the detail screen's
        // result against that same request.
        started = shadowOf(confirm).nextStartedActivity
        return Robolectric.buildActivity(ClipboardDetailActivity::class.java, started).setup().get()
    }
    private fun row(a: Activity, i: Int): View {
        // Idling the main looper lets pending RecyclerView layout run after an edit or delete,
        // before a view holder is looked up at a position.
        shadowOf(Looper.getMainLooper()).idle()
        return a.findViewById<RecyclerView>(R.id.rvDetailItems).findViewHolderForAdapterPosition(i)!!.itemView
    }

    @Test fun editedItemsGoBackToConfirmation() {
        val detail = edit()
        row(detail, 0).findViewById<EditText>(R.id.etAmount).setText("1000")
        row(detail, 1).findViewById<View>(R.id.btnDelete).performClick()
        // After the delete, 789:200 has moved up to position 1, and its number becomes 788. The
        // total is 1000 + 200 = 1,200.
        row(detail, 1).findViewById<EditText>(R.id.etNumber).setText("788")
        assertEquals("Total: 1,200", detail.window.decorView.text(R.id.tvTotal))
        detail.findViewById<View>(R.id.btnSave).performClick()
        val data = shadowOf(detail).resultIntent
        assertEquals(listOf(ParsedItem("123", 1000), ParsedItem("788", 200)), data.getSerializableExtra(ClipboardDetailActivity.RESULT_ITEMS))
        assertTrue(detail.isFinishing)
        shadowOf(confirm).receiveResult(started, Activity.RESULT_OK, data)
        assertEquals("Total: 1,200", confirm.window.decorView.text(R.id.tvTotal))
    }

    @Test fun clearedAmountCountsZeroAndCancelKeepsTheItems() {
        val detail = edit()
        row(detail, 2).findViewById<EditText>(R.id.etAmount).setText("")
        // A cleared amount counts as 0: 500 + 300 + 0 = 800.
        assertEquals("Total: 800", detail.window.decorView.text(R.id.tvTotal))
        detail.findViewById<View>(R.id.btnCancel).performClick()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(detail).resultCode)
        shadowOf(confirm).receiveResult(started, Activity.RESULT_CANCELED, null)
        // After a cancel the confirmation still totals its original 1,000.
        assertEquals("Total: 1,000", confirm.window.decorView.text(R.id.tvTotal))
    }
}
