package galletix.Admin.keypad

import androidx.compose.runtime.MutableState

/**
 * Toggles whether the keyword list is shown.
 */
internal class KeypadKeywordToggle(
    private val showKeywordsState: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Each call flips the flag, so two calls in a row restore the previous state.
     */
    override fun invoke() {
        showKeywordsState.value = !showKeywordsState.value
    }
}
