/*
 * Turns one keypad action string into writes on shared Compose state cells; as a (String) -> Unit,
 * an instance can be passed straight in as the keypad callback. Input moves from the number field
 * to the amount field through ENTER or R, and the slash key sets editingReverseState so that
 * DELETE works on the reverse amount digits. OK builds a display text from the current input and
 * expands it through expandToEntries. It records the result as one Batch in batches and one
 * UiEntry per entry in displayEntries, adding each amount to the running total. Action strings not
 * matched below, digit keys included, change nothing.
 */
package galletix.Admin.keypad

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Keypad key dispatch: applies a single keypad action to the keypad's state cells.
 *
 * The state cells are held by reference (the `MutableState<T>` instances) and are
 * written directly from the keypad callback.
 */
internal class KeypadActionHandler(
    private val batches: SnapshotStateList<Batch>,
    private val activeFieldState: MutableState<ActiveField>,
    private val numberInputState: MutableState<String>,
    private val editingReverseState: MutableState<Boolean>,
    private val reverseAmountDigitsState: MutableState<String>,
    private val amountDigitsState: MutableState<String>,
    private val isReverseState: MutableState<Boolean>,
    private val selectedKeywordState: MutableState<String?>,
    private val amountUseSlashState: MutableState<Boolean>,
    private val originalInputTextState: MutableState<String>,
    private val displayEntries: SnapshotStateList<UiEntry>,
    private val totalAmountState: MutableState<Int>,
    private val newAmountExpectedState: MutableState<Boolean>,
) : (String) -> Unit {
    /** Handles one keypad action. */
    override fun invoke(action: String) {
        when (action) {
            "DELETE_ALL" -> {
                // Resets the input fields to a blank number entry; batches, displayEntries and the
                // total are left untouched.
                numberInputState.value = ""
                amountDigitsState.value = ""
                reverseAmountDigitsState.value = ""
                isReverseState.value = false
                selectedKeywordState.value = null
                activeFieldState.value = ActiveField.Number
                editingReverseState.value = false
                amountUseSlashState.value = false
            }

            "/" -> {
                // In the amount field the slash starts the reverse amount. In the number field it
                // is appended as a separator only after a non-empty number, never twice in a row,
                // and only while the keyword matching that literal is selected.
                if (activeFieldState.value == ActiveField.Amount) {
                    amountUseSlashState.value = true
                    isReverseState.value = true
                    editingReverseState.value = true
                } else if (activeFieldState.value == ActiveField.Number &&
                    selectedKeywordState.value == "အကပ်" &&
                    numberInputState.value.isNotEmpty() &&
                    numberInputState.value.last() != '/'
                ) {
                    numberInputState.value += "/"
                }
            }

            "R" -> {
                // Turning reverse on clears any keyword, so a keyword and reverse are not both
                // active after this key.
                isReverseState.value = !isReverseState.value
                if (isReverseState.value) selectedKeywordState.value = null
                // Moves to the amount field only once a number has been typed.
                if (activeFieldState.value == ActiveField.Number && numberInputState.value.isNotEmpty()) {
                    activeFieldState.value = ActiveField.Amount
                }
                amountUseSlashState.value = false
            }

            "OK" -> {
                // Empty or non-numeric digit strings count as 0, and a 0 amount is left out of the
                // text below.
                val rawAmt = amountDigitsState.value.toIntOrNull() ?: 0
                val rawRAmt = reverseAmountDigitsState.value.toIntOrNull() ?: 0

                val parts = mutableListOf<String>()
                if (numberInputState.value.isNotEmpty()) parts.add(numberInputState.value)
                selectedKeywordState.value?.let { parts.add(it) }
                // Example: number 12, no keyword, amount 500, and reverse on with reverse amount
                // 300 give the text "12 500 R 300"; with reverse off the same input gives "12
                // 500".
                if (isReverseState.value) {
                    if (rawAmt > 0) parts.add(rawAmt.toString())
                    parts.add("R")
                    if (rawRAmt > 0) parts.add(rawRAmt.toString())
                } else {
                    if (rawAmt > 0) parts.add(rawAmt.toString())
                }
                // This text is written even when no entries come out of the expansion below.
                originalInputTextState.value = parts.joinToString(" ")

                val newEntries = expandToEntries(
                    numberInputState.value,
                    selectedKeywordState.value,
                    rawAmt,
                    rawRAmt,
                    isReverseState.value,
                    amountUseSlashState.value,
                )

                // When expansion yields nothing, the input state stays as typed so the user can
                // correct it.
                if (newEntries.isNotEmpty()) {
                    val batch = Batch(
                        originalInputTextState.value,
                        newEntries.toMutableList(),
                    )
                    batches.add(batch)
                    // Each UiEntry carries batch.id, which ties it to the Batch it came from; its
                    // own id mixes the clock with the number's hash and the amount.
                    newEntries.forEach { (num, a) ->
                        val uid = System.nanoTime() xor num.hashCode().toLong() xor a.toLong()
                        displayEntries.add(UiEntry(num, a, uid, batch.id))
                        totalAmountState.value += a
                    }
                    // Clears the number and the reverse input for the next line; amountDigitsState
                    // is not cleared here, and newAmountExpectedState is raised instead.
                    numberInputState.value = ""
                    newAmountExpectedState.value = true
                    reverseAmountDigitsState.value = ""
                    isReverseState.value = false
                    activeFieldState.value = ActiveField.Number
                    selectedKeywordState.value = null
                    editingReverseState.value = false
                    amountUseSlashState.value = false
                }
            }

            "ENTER" -> {
                val keyword = selectedKeywordState.value
                // ENTER moves to the amount field only when a number has been typed and the
                // selected keyword is one of these nine; otherwise it does nothing.
                if (activeFieldState.value == ActiveField.Number &&
                    keyword in setOf(
                        "အကပ်", "ခွေ", "ခွေပူး",
                        "စုံရှေ့ကပ်", "စုံနောက်ကပ်", "စုံရှေ့နောက်",
                        "မရှေ့ကပ်", "မနောက်ကပ်", "မရှေ့နောက်"
                    ) &&
                    numberInputState.value.isNotEmpty()
                ) {
                    activeFieldState.value = ActiveField.Amount
                }
            }

            "DELETE" -> {
                // Backspace removes the last character from whichever field is being edited, and
                // empty fields are left alone.
                if (activeFieldState.value == ActiveField.Number) {
                    if (numberInputState.value.isNotEmpty())
                        numberInputState.value = numberInputState.value.dropLast(1)
                } else {
                    // In the amount field, editingReverseState, which the slash key sets, decides
                    // which of the two amount strings loses a digit.
                    if (editingReverseState.value) {
                        if (reverseAmountDigitsState.value.isNotEmpty())
                            reverseAmountDigitsState.value = reverseAmountDigitsState.value.dropLast(1)
                    } else {
                        if (amountDigitsState.value.isNotEmpty())
                            amountDigitsState.value = amountDigitsState.value.dropLast(1)
                    }
                }
            }

            else -> {}
        }
    }
}
