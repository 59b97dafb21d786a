/*
 * Implements () -> Unit so an instance can be passed straight as an onClick, and it writes the
 * dialog flag through a delegate on the caller's MutableState.
 */
package galletix.Admin.keypad

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import galletix.Admin.store.SellerPrefs

// Hands the collected batches to the caller together with the selected date and sales time, then closes the dialog.
class CommitSubmission(
    private val context: Context,
    private val onCommitSubmission: (List<Batch>, String, String) -> Unit,
    private val batches: SnapshotStateList<Batch>,
    showSubmitDialogState: MutableState<Boolean>
) : () -> Unit {
    private var showSubmitDialog by showSubmitDialogState

    override fun invoke() {
        // A preference read that throws still lets the callback run, with an empty string in its
        // place.
        val nowDate: String = try { SellerPrefs.getSelectedDate(context) } catch (e: Throwable) { "" }
        val timeId: String  = try { SellerPrefs.getCurrentSalesTimeId(context) } catch (e: Throwable) { "" }
        // toList takes a snapshot, so later edits to batches don't change what the callback
        // received.
        onCommitSubmission(batches.toList(), nowDate, timeId)
        showSubmitDialog = false
    }
}
