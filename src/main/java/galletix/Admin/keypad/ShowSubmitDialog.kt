/*
 * The opposite of the hide handlers: invoking it sets the shared flag to true, which opens the
 * submit dialog.
 */
package galletix.Admin.keypad

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

class ShowSubmitDialog(showSubmitDialogState: MutableState<Boolean>) : () -> Unit {
    private var showSubmitDialog by showSubmitDialogState

    override fun invoke() {
        showSubmitDialog = true
    }
}
