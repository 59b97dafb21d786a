package galletix.Admin.keypad

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Keypad key dispatch: applies a single keypad action to the keypad's state cells.
 *
 * The state cells are held by reference (the delegated `MutableState<T>` instances) and are
 * written directly from the keypad callback.
 */
internal class KeypadActionHandler(
    private val batches: SnapshotStateList<Batch>,
    private val activeFieldDelegate: MutableState<ActiveField>,
    private val numberInputDelegate: MutableState<String>,
    private val editingReverseDelegate: MutableState<Boolean>,
    private val reverseAmountDigitsDelegate: MutableState<String>,
    private val amountDigitsDelegate: MutableState<String>,
    private val isReverseDelegate: MutableState<Boolean>,
    private val selectedKeywordDelegate: MutableState<String?>,
    private val amountUseSlashDelegate: MutableState<Boolean>,
    private val originalInputTextDelegate: MutableState<String>,
    private val displayEntries: SnapshotStateList<UiEntry>,
    private val totalAmountDelegate: MutableState<Int>,
    private val newAmountExpectedDelegate: MutableState<Boolean>,
) : (String) -> Unit {
    /** Handles one keypad action. */
    override fun invoke(action: String) {
        // Unrecognised action strings are ignored. Digit keys are not handled here, so they change
        // no state through this handler.
        when (action) {
            "DELETE_ALL" -> {
                // Clears the whole entry and resets every mode flag, but leaves batches, display
                // entries and the running total untouched.
                numberInputDelegate.value = ""
                amountDigitsDelegate.value = ""
                reverseAmountDigitsDelegate.value = ""
                isReverseDelegate.value = false
                selectedKeywordDelegate.value = null
                activeFieldDelegate.value = ActiveField.Number
                editingReverseDelegate.value = false
                amountUseSlashDelegate.value = false
            }

            "/" -> {
                // In the amount field a slash switches to reverse-amount editing and marks the
                // entry as slash style instead of inserting a character.
                if (activeFieldDelegate.value == ActiveField.Amount) {
                    amountUseSlashDelegate.value = true
                    isReverseDelegate.value = true
                    editingReverseDelegate.value = true
                } else if (activeFieldDelegate.value == ActiveField.Number &&
                    selectedKeywordDelegate.value == "အကပ်" &&
                    numberInputDelegate.value.isNotEmpty() &&
                    numberInputDelegate.value.last() != '/'
                ) {
                    // Only one slash may follow any run of digits, because a trailing slash blocks
                    // another one.
                    numberInputDelegate.value += "/"
                }
            }

            "R" -> {
                // Turning reverse on clears the keyword, so the two modes never apply together.
                // Turning it off leaves the keyword as it is.
                isReverseDelegate.value = !isReverseDelegate.value
                if (isReverseDelegate.value) selectedKeywordDelegate.value = null
                // With digits already typed, R also moves focus to the amount field.
                if (activeFieldDelegate.value == ActiveField.Number && numberInputDelegate.value.isNotEmpty()) {
                    activeFieldDelegate.value = ActiveField.Amount
                }
                amountUseSlashDelegate.value = false
            }

            "OK" -> {
                // Empty or non-numeric digit strings count as zero, and a zero amount is left out
                // of the display text.
                val rawAmt = amountDigitsDelegate.value.toIntOrNull() ?: 0
                val rawRAmt = reverseAmountDigitsDelegate.value.toIntOrNull() ?: 0

                val parts = mutableListOf<String>()
                if (numberInputDelegate.value.isNotEmpty()) parts.add(numberInputDelegate.value)
                selectedKeywordDelegate.value?.let { parts.add(it) }
                if (isReverseDelegate.value) {
                    if (rawAmt > 0) parts.add(rawAmt.toString())
                    parts.add("R")
                    if (rawRAmt > 0) parts.add(rawRAmt.toString())
                } else {
                    if (rawAmt > 0) parts.add(rawAmt.toString())
                }
                // The display text is built in the order number, keyword, amount, R, reverse
                // amount, separated by single spaces. For example "12 500 R 300".
                originalInputTextDelegate.value = parts.joinToString(" ")

                val newEntries = expandToEntries(
                    numberInputDelegate.value,
                    selectedKeywordDelegate.value,
                    rawAmt,
                    rawRAmt,
                    isReverseDelegate.value,
                    amountUseSlashDelegate.value,
                )

                // When nothing expands into entries, all input is kept so the user can correct it.
                // No batch is created and no state is reset.
                if (newEntries.isNotEmpty()) {
                    val batch = Batch(
                        originalInputTextDelegate.value,
                        newEntries.toMutableList(),
                    )
                    batches.add(batch)
                    // Each entry adds its amount to the running total and is tagged with its batch
                    // id.
                    newEntries.forEach { (num, a) ->
                        val uid = System.nanoTime() xor num.hashCode().toLong() xor a.toLong()
                        displayEntries.add(UiEntry(num, a, uid, batch.id))
                        totalAmountDelegate.value += a
                    }
                    // The amount digits are not cleared, so the next entry can reuse the same
                    // amount.
                    numberInputDelegate.value = ""
                    newAmountExpectedDelegate.value = true
                    reverseAmountDigitsDelegate.value = ""
                    isReverseDelegate.value = false
                    activeFieldDelegate.value = ActiveField.Number
                    selectedKeywordDelegate.value = null
                    editingReverseDelegate.value = false
                    amountUseSlashDelegate.value = false
                }
            }

            "ENTER" -> {
                val amtctl = selectedKeywordDelegate.value
                // Only the listed keywords need a separate step to move from number input to
                // amount input.
                if (activeFieldDelegate.value == ActiveField.Number &&
                    amtctl in setOf(
                        "အကပ်", "ခွေ", "ခွေပူး",
                        "စုံရှေ့ကပ်", "စုံနောက်ကပ်", "စုံရှေ့နောက်",
                        "မရှေ့ကပ်", "မနောက်ကပ်", "မရှေ့နောက်"
                    ) &&
                    numberInputDelegate.value.isNotEmpty()
                ) {
                    activeFieldDelegate.value = ActiveField.Amount
                }
            }

            "DELETE" -> {
                // Backspace acts on whichever field is active. In the amount field it acts on the
                // reverse digits or the normal digits, depending on the editing mode.
                if (activeFieldDelegate.value == ActiveField.Number) {
                    if (numberInputDelegate.value.isNotEmpty())
                        numberInputDelegate.value = numberInputDelegate.value.dropLast(1)
                } else {
                    if (editingReverseDelegate.value) {
                        if (reverseAmountDigitsDelegate.value.isNotEmpty())
                            reverseAmountDigitsDelegate.value = reverseAmountDigitsDelegate.value.dropLast(1)
                    } else {
                        if (amountDigitsDelegate.value.isNotEmpty())
                            amountDigitsDelegate.value = amountDigitsDelegate.value.dropLast(1)
                    }
                }
            }

            else -> {}
        }
    }
}
