/*
 * Text button that closes the submit dialog by passing a DismissSubmitDialog as its click handler,
 * so it submits nothing and leaves the batches untouched.
 */
package galletix.Admin.keypad

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class DismissButton(
    private val showSubmitDialogState: MutableState<Boolean>,
    private val content: @Composable RowScope.() -> Unit
) {
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = DismissSubmitDialog(showSubmitDialogState),

            content = content
        )
    }

}
