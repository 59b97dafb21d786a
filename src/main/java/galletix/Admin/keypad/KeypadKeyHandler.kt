/*
 * Each call reads the selected keyword, which this handler never changes, to cap the number's
 * length and to decide when focus moves to the amount. Amount digits go to either the main or the
 * reverse amount string. All state lives in caller-owned MutableState objects accessed through
 * delegates, so writes here recompose any screen that observes them.
 */
package galletix.Admin.keypad

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

// Adds a pressed digit to the number or the amount, depending on which field is active.
class KeypadKeyHandler(
    activeFieldState: MutableState<ActiveField>,
    selectedKeywordState: MutableState<String?>,
    numberInputState: MutableState<String>,
    newAmountExpectedState: MutableState<Boolean>,
    amountDigitsState: MutableState<String>,
    editingReverseState: MutableState<Boolean>,
    reverseAmountDigitsState: MutableState<String>
) : (String) -> Unit {
    private var activeField by activeFieldState
    /**
     * Declared val, so this handler only reads the keyword, and a null keyword falls through to
     * the three-digit default.
     */
    private val selectedKeyword by selectedKeywordState
    private var numberInput by numberInputState
    private var newAmountExpected by newAmountExpectedState
    private var amountDigits by amountDigitsState
    private var editingReverse by editingReverseState
    private var reverseAmountDigits by reverseAmountDigitsState

    override fun invoke(d: String) {
        when (activeField) {
            ActiveField.Number -> {
                val oneDigitKeywords = setOf("ရှေ့ပူး", "နောက်ပူး", "နောက်", "စုံရှေ့ကပ်", "စုံနောက်ကပ်", "စုံရှေ့နောက်", "မရှေ့ကပ်", "မနောက်ကပ်", "မရှေ့နောက်", "ဘရိတ်", "အပါ")
                val multiDigitsKeywords = setOf("ခွေ", "ခွေပူး", "အကပ်")

                when {
                    // With one-digit keywords, the first digit moves focus to the amount, and if a
                    // digit is already there it is replaced, e.g. "4" then "7" leaves "7".
                    selectedKeyword in oneDigitKeywords -> {
                        if (numberInput.length < 1) {
                            numberInput += d
                            if (numberInput.length >= 1) activeField = ActiveField.Amount
                        } else {
                            // a further digit replaces the one already entered
                            numberInput = d
                            activeField = ActiveField.Amount
                        }
                    }
                    // Multi-digit keywords append without limit and keep focus on the number
                    // field, and this handler never moves them on to the amount.
                    selectedKeyword in multiDigitsKeywords -> {
                        numberInput += d
                    }
                    else -> {
                        val seriesKeywords = setOf("ရှေ့စီးရီး", "လယ်စီးရီး", "နောက်စီးရီး")
                        val brakeKeywords = setOf("ဘရိတ်")
                        val thwayKeywords = setOf("ထွိုင်")
                        val headMiddleBackKeywords = setOf("ရှေ့ပူး", "နောက်ပူး", "နောက်", "ထိပ်", "လယ်")

                        when {
                            selectedKeyword in seriesKeywords -> {
                                // Series keywords take two digits, e.g. "3","8" gives "38" and
                                // then switches to the amount, and further digits while still on
                                // the number field are ignored.
                                if (numberInput.length < 2) { numberInput += d; if (numberInput.length >= 2) activeField = ActiveField.Amount }
                            }
                            selectedKeyword in brakeKeywords -> {
                                if (numberInput.length < 1) { numberInput += d; if (numberInput.length >= 1) activeField = ActiveField.Amount }
                            }
                            // The pressed digit is dropped, and only the focus moves to the
                            // amount.
                            selectedKeyword in thwayKeywords -> {
                                activeField = ActiveField.Amount
                            }
                            selectedKeyword in headMiddleBackKeywords -> {
                                if (numberInput.length < 1) { numberInput += d; if (numberInput.length >= 1) activeField = ActiveField.Amount }
                            }

                            else -> if (numberInput.length < 3) {
                                numberInput += d; if (numberInput.length >= 3) activeField = ActiveField.Amount
                            }
                        }
                    }
                }
            }

            ActiveField.Amount -> {
                // The first digit after a new amount is expected replaces the old amount rather
                // than extending it, e.g. old "500" then "2" gives "2". A digit that goes to the
                // reverse amount (after "/") keeps the old amount, e.g. "500" then "/3" is 500/3.
                if (newAmountExpected) { if (!editingReverse) amountDigits = ""; newAmountExpected = false }
                // Digits are appended as text, so leading zeros stay, e.g. "0" then "5" gives
                // "05".
                if (editingReverse) reverseAmountDigits += d else amountDigits += d
            }
        }
    }
}
