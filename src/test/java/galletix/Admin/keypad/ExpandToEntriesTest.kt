/*
 * Checks that expandToEntries turns a typed number, an optional keyword, an amount, a reverse
 * amount and the reverse and slash flags into a list of (three-digit number, amount) pairs. Each
 * test also checks the inputs that must yield an empty list. The helper e fills in defaults, n
 * keeps only the numbers, and ten builds the ten-entry lists that several keyword cases expect.
 */
package galletix.Admin.keypad

import org.junit.Assert.assertEquals
import org.junit.Test

class ExpandToEntriesTest {
    /**
     * Defaults are amount 500, reverse amount 0, and reverse and slash both off; a null keyword
     * means a plain number.
     */
    private fun e(n: String, k: String? = null, a: Int = 500, r: Int = 0, rev: Boolean = false, s: Boolean = false) =
        expandToEntries(n, k, a, r, rev, s)
    private fun n(num: String, k: String?) = e(num, k).map { it.first }
    private fun ten(f: (Int) -> String) = (0..9).map(f)

    @Test fun plainReverseAndSlash() {
        assertEquals(listOf("123" to 500), e("123"))
        assertEquals(listOf("123", "132", "213", "231", "312", "321").map { it to 500 }, e("123", rev = true))
        // typed number first, the others distinct and ascending with the reverse amount
        assertEquals(listOf("211" to 500, "112" to 3, "121" to 3), e("211", r = 3, rev = true))
        // Slash with reverse gives the first reordering, 132, the reverse amount 3. The next line
        // shows that slash with reverse amount 0 keeps only the typed number, whereas reverse
        // alone at 0 gives all six orderings at 500.
        assertEquals(listOf("123" to 500, "132" to 3), e("123", r = 3, rev = true, s = true).take(2))
        assertEquals(listOf("123" to 500), e("123", rev = true, s = true))
        // An empty list is expected for amount 0, two or four digits, a letter, Myanmar digits, or
        // an unknown keyword.
        listOf(e("123", a = 0), e("12"), e("1234"), e("12a"), e("၁၂၃"), e("123", "ဘာ")).forEach { assertEquals(emptyList<Any>(), it) }
    }

    @Test fun digitKeywords() {
        mapOf("ထိပ်" to 0, "လယ်" to 1, "နောက်" to 2).forEach { (k, i) ->
            assertEquals(k, (0..999).map { "%03d".format(it) }.filter { it[i] == '5' }, n("5", k))
        }
        assertEquals(ten { "33$it" }, n("3", "ရှေ့ပူး"))
        assertEquals(ten { "${it}33" }, n("3", "နောက်ပူး"))
        assertEquals(100, n("3", "ဘရိတ်").size)
        assertEquals(listOf("003", "012"), n("3", "ဘရိတ်").take(2))
        // 271 is 1000 − 9³, the count of three-digit strings that contain 7 at least once.
        assertEquals(271, n("7", "အပါ").size)
        assertEquals(ten { "$it$it$it" }, n("", "ထွိုင်"))
        assertEquals(ten { "${it}47" }, n("47", "ရှေ့စီးရီး"))
        assertEquals(ten { "4${it}7" }, n("47", "လယ်စီးရီး"))
        assertEquals(ten { "47$it" }, n("47", "နောက်စီးရီး"))
        // Keyword entries keep the main amount even with reverse on and a reverse amount set.
        assertEquals(List(100) { 500 }, e("5", "ထိပ်", rev = true, r = 3).map { it.second })
        listOf(n("12", "ထိပ်"), n("", "လယ်"), n("4", "ရှေ့စီးရီး"), n("1", "ထွိုင်"), e("5", "ထိပ်", a = 0))
            .forEach { assertEquals(emptyList<Any>(), it) }
    }

    @Test fun groupKeywords() {
        val six = listOf("123", "132", "213", "231", "312", "321")
        assertEquals(six, n("123", "ခွေ"))
        // Only the distinct digits count, so 31213 gives the same six as 123, and 1234 gives 4×3×2
        // = 24.
        assertEquals(six, n("31213", "ခွေ"))
        assertEquals(24, n("1234", "ခွေ").size)
        val pairs = listOf("111", "112", "121", "122", "211", "212", "221", "222")
        // Two digits give 2³ = 8 triples, and one digit gives only 111.
        assertEquals(pairs, n("12", "ခွေပူး"))
        assertEquals(pairs, n("2121", "ခွေပူး"))
        assertEquals(listOf("111"), n("1", "ခွေပူး"))
        // One digit is taken from each slash group, 2×2×1 = 4 numbers; any other group count or an
        // empty group gives nothing.
        assertEquals(listOf("135", "145", "235", "245"), n("12/34/5", "အကပ်"))
        listOf(n("112", "ခွေ"), n("", "ခွေပူး"), n("12/34", "အကပ်"), n("12//5", "အကပ်"), n("1/2/3/4", "အကပ်"))
            .forEach { assertEquals(emptyList<Any>(), it) }
    }

    @Test fun evenOddKeywords() {
        fun c(k: String, d: String) = n(d, k).size
        // Each list holds counts for the first-digit, last-digit and both-ends variants, plus a
        // both-ends case with another digit.
        assertEquals(listOf(25, 25, 50, 45), listOf(c("စုံရှေ့ကပ်", "1"), c("စုံနောက်ကပ်", "1"), c("စုံရှေ့နောက်", "1"), c("စုံရှေ့နောက်", "2")))
        assertEquals(listOf(25, 25, 50, 45), listOf(c("မရှေ့ကပ်", "2"), c("မနောက်ကပ်", "2"), c("မရှေ့နောက်", "2"), c("မရှေ့နောက်", "3")))
        assertEquals(listOf("100", "102"), n("1", "စုံရှေ့ကပ်").take(2))
        assertEquals(listOf("001", "021"), n("1", "စုံနောက်ကပ်").take(2))
        assertEquals(listOf("211", "213"), n("2", "မရှေ့ကပ်").take(2))
        assertEquals(listOf("112", "132"), n("2", "မနောက်ကပ်").take(2))
    }
}
