/*
 * Wires KeypadKeyHandler for digits and KeypadActionHandler for named keys to one shared set of
 * Compose state holders, so each sees the other's changes as on the keypad screen. press feeds a
 * space-separated key string, and state() snapshots number, keyword, field, amount, reverse
 * amount, reverse flag, reverse-edit flag and slash in that order. Each test then asserts that
 * snapshot, the entry text, and the batches and total built on OK.
 */
package galletix.Admin.keypad

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import org.junit.Assert.assertEquals
import org.junit.Test

class KeypadHandlerTest {
    val field = mutableStateOf(ActiveField.Number); val kw = mutableStateOf<String?>(null); val num = mutableStateOf("")
    val fresh = mutableStateOf(false); val amt = mutableStateOf(""); val editRev = mutableStateOf(false); val rev = mutableStateOf("")
    val isRev = mutableStateOf(false); val slash = mutableStateOf(false); val text = mutableStateOf(""); val total = mutableStateOf(0)
    val batches = mutableStateListOf<Batch>(); val shown = mutableStateListOf<UiEntry>()
    val digit = KeypadKeyHandler(field, kw, num, fresh, amt, editRev, rev)
    private val act = KeypadActionHandler(batches, field, num, editRev, rev, amt, isRev, kw, slash, text, shown, total, fresh)

    /**
     * Keys must be separated by single spaces; a token starting with a digit goes to the digit
     * handler, and any other token goes to the action handler by name.
     */
    private fun press(keys: String) = keys.split(" ").forEach { if (it[0].isDigit()) digit(it) else act(it) }
    private fun state() = listOf(num.value, kw.value, field.value, amt.value, rev.value, isRev.value, editRev.value, slash.value)

    /**
     * With a one-digit keyword the first digit moves focus to the amount. A digit typed after
     * focus returns to the number replaces it: 5 becomes 7.
     */
    @Test fun oneDigitKeywordMovesToAmountAndAFurtherDigitReplaces() {
        kw.value = "အပါ"
        press("5")
        assertEquals(listOf("5", ActiveField.Amount), listOf(num.value, field.value))
        field.value = ActiveField.Number
        press("7")
        assertEquals(listOf("7", ActiveField.Amount), listOf(num.value, field.value))
    }

    @Test fun reverseSlashAndOkText() {
        // After three number digits, further digits fill the amount, and R sets the reverse flag.
        press("1 2 3 5 0 0 R")
        assertEquals(listOf("123", null, ActiveField.Amount, "500", "", true, false, false), state())
        press("OK")
        assertEquals("123 500 R", text.value)
        // The six orderings of 123 at 500 each give a total of 3000.
        assertEquals(listOf(6, 3000), listOf(batches.single().numbers.size, total.value))
        // OK clears the number, keyword and flags but keeps the amount 500 for the next entry.
        assertEquals(listOf("", null, ActiveField.Number, "500", "", false, false, false), state())
        // the slash keeps the amount shown and digits go to the reverse amount
        press("4 5 6 / 3 0 0")
        assertEquals(listOf("456", null, ActiveField.Amount, "500", "300", true, true, true), state())
        press("OK")
        assertEquals("456 500 R 300", text.value)
        assertEquals(listOf("456" to 500, "465" to 300), batches[1].numbers.take(2))
        kw.value = "ခွေ"
        press("1 2 3 ENTER 1 0 0 OK")
        // The total is 3000, plus 456 at 500 and five reorderings at 300 (2000), plus six ခွေ
        // numbers at 100 (600), which makes 5600.
        assertEquals(listOf("123 ခွေ 100", 3, 5600), listOf(text.value, batches.size, total.value))
    }

    @Test fun deleteEachFieldAndDeleteAll() {
        // DELETE drops the last character of whichever field is active: number, amount, then
        // reverse amount.
        press("1 2 DELETE")
        assertEquals("1", num.value)
        press("2 3 5 0 0 DELETE")
        assertEquals(listOf("123", "50"), listOf(num.value, amt.value))
        press("/ 3 0 DELETE")
        assertEquals(listOf("50", "3"), listOf(amt.value, rev.value))
        kw.value = "ခွေ"
        press("DELETE_ALL")
        assertEquals(listOf("", null, ActiveField.Number, "", "", false, false, false), state())
    }

    @Test fun okExpandingToNothingKeepsInput() {
        kw.value = "ခွေ"
        // ခွေ on two digits expands to nothing, so OK keeps all input and adds no batch, row or
        // total.
        press("1 2 ENTER 5 0 0 OK")
        assertEquals(listOf("12", "ခွေ", ActiveField.Amount, "500", "", false, false, false), state())
        assertEquals(listOf(0, 0, 0), listOf(batches.size, shown.size, total.value))
    }
}
