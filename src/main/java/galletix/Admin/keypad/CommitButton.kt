/*
 * Shows a Material 3 text button whose click handler is a CommitSubmission built from the held
 * context, callback, batch list and dialog flag, so one tap submits the batches and closes the
 * dialog.
 */
package galletix.Admin.keypad

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

class CommitButton(
    private val context: Context,
    private val onCommitSubmission: (List<Batch>, String, String) -> Unit,
    private val batches: SnapshotStateList<Batch>,
    private val showSubmitDialogState: MutableState<Boolean>,
    private val content: @Composable RowScope.() -> Unit
) {
    @Composable
    operator fun invoke() {
        // The handler reads the batches only when clicked, not when it is built.
        TextButton(
            onClick = CommitSubmission(context, onCommitSubmission, batches, showSubmitDialogState),

            content = content
        )
    }

}
