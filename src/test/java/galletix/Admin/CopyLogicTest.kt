/*
 * Unit tests of CopyLogic.parse. They check which line forms expand to which number:amount entries
 * and which lines are rejected. They also check how blank, no-digit, valid and invalid lines are
 * sorted into the result's lists and total.
 */
package galletix.Admin

import galletix.Admin.utils.CopyLogic
import org.junit.Assert.assertEquals
import org.junit.Test

class CopyLogicTest {
    /**
     * Flattens the entries to "number:amount" in order, so a whole expansion compares as one
     * string.
     */
    private fun items(line: String) = CopyLogic.parse(line).rawItems.joinToString(" ") { "${it.number}:${it.amount}" }
    private val perm = listOf("123", "132", "213", "231", "312", "321")

    @Test fun validFormsExpandAsTheKeypadDoes() {
        assertEquals("123:500", items("123 500"))
        assertEquals(perm.joinToString(" ") { "$it:500" }, items("123 500 R"))
        assertEquals("112:100 121:100 211:100", items("112 100 r"))
        // With a reverse amount, the typed number keeps 500 and its five other permutations get
        // 300.
        val rev300 = "123:500 " + perm.drop(1).joinToString(" ") { "$it:300" }
        assertEquals(rev300, items("123 500 R 300"))
        assertEquals(rev300, items("123 500/300"))
        // A reverse amount of 0 adds no permutations.
        assertEquals("123:500", items("123 500/0"))
        assertEquals((500..599).joinToString(" ") { "$it:100" }, items("5 ထိပ် 100"))
        assertEquals((0..9).joinToString(" ") { "${"$it".repeat(3)}:200" }, items("ထွိုင် 200"))
        assertEquals("135:50 145:50 235:50 245:50", items("12/34/5 အကပ် 50"))
        assertEquals(rev300, items(" 123-500 = R=300 "))
    }

    @Test fun linesOffTheDisplayOrderAreInvalid() {
        // Each line breaks a parse rule. In "123 R 500" the R is not taken as a keyword and is
        // then read as a non-digit amount. In "123 500/300 R" an R after a slash amount is left
        // unread.
        val bad = listOf("12 500", "123 0", "123", "123 R 500", "123 500 600", "123 500 R x", "123 500/300 R",
            "123 500/300/1", "123 500/", "123 5x", "5 ထွိုင် 200", "ထိပ် 500", "1 nope 500", "12/34 အကပ် 50")
        val r = CopyLogic.parse(bad.joinToString("\n"))
        assertEquals(bad, r.invalidLines)
        // Invalid lines add nothing anywhere else, so every other count and the total are 0.
        assertEquals(0, r.rawItems.size + r.successfulItems.size + r.skippedLines.size + r.total)
    }

    @Test fun resultKeepsLineOrderSkipsNoDigitLinesAndIgnoresBlanks() {
        val r = CopyLogic.parse("456 100\n\n   \n hello \nထွိုင်\n12 5\r\n123 500 R 10\n")
        assertEquals("456:100 123:500 132:10 213:10 231:10 312:10 321:10",
            r.rawItems.joinToString(" ") { "${it.number}:${it.amount}" })
        assertEquals(listOf("456 100", "123 500 R 10"), r.successfulItems)
        assertEquals(listOf("12 5"), r.invalidLines)
        assertEquals(listOf("hello", "ထွိုင်"), r.skippedLines)
        // 12 5 is invalid, and ထွိုင် alone has no digit, so it is skipped. Total: 100 + 500 + 5 ×
        // 10 = 650.
        assertEquals(650, r.total)
    }
}
