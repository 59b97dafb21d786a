/*
 * Sets the shared submit-dialog flag to false when invoked, writing through the caller's
 * MutableState so composables observing it recompose.
 */
package galletix.Admin.keypad

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

class HideSubmitDialog(showSubmitDialogState: MutableState<Boolean>) : () -> Unit {
    private var showSubmitDialog by showSubmitDialogState

    override fun invoke() {
        showSubmitDialog = false
    }
}
