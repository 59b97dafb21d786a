/*
 * Click handler that sets the shared submit-dialog flag to false through a delegate on the
 * caller's MutableState.
 */
package galletix.Admin.keypad

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

class DismissSubmitDialog(showSubmitDialogState: MutableState<Boolean>) : () -> Unit {
    private var showSubmitDialog by showSubmitDialogState

    override fun invoke() {
        showSubmitDialog = false
    }
}
