package galletix.Admin.utils

import galletix.Admin.keypad.expandToEntries

/**
 * Serializable so the items can travel in Intent extras between the clipboard screens.
 */
data class ParsedItem(val number: String, val amount: Int) : java.io.Serializable

/** successfulItems holds the text of each valid line; total is the sum of rawItems' amounts. */
data class ParseResult(
    val rawItems: MutableList<ParsedItem>,
    val successfulItems: MutableList<String>,
    val invalidLines: List<String>,
    val skippedLines: List<String>,
    val total: Int,
) : java.io.Serializable

object CopyLogic {
    /**
     * Spaces, "=" and "-" all split tokens, so " 123-500 = R=300 " reads as "123 500 R 300".
     */
    private val separators = Regex("[\\s=-]+")
    private fun isDigits(s: String) = s.isNotEmpty() && s.all { it in '0'..'9' }

    /**
     * Reads each line in the keypad's display order "number keyword amount R reverseAmount" and
     * expands it with the keypad's own expandToEntries, so paste and keypad give the same entries.
     */
    fun parse(text: String): ParseResult {
        val rawItems = mutableListOf<ParsedItem>()
        val successfulItems = mutableListOf<String>()
        val invalidLines = mutableListOf<String>()
        val skippedLines = mutableListOf<String>()

        for (rawLine in text.lines()) {
            val line = rawLine.trim()
            if (line.isEmpty()) continue
            // A line with no digit is skipped, not counted as invalid.
            if (line.none { it in '0'..'9' }) { skippedLines.add(line); continue }

            val items = parseLine(line)
            if (items.isNotEmpty()) {
                rawItems.addAll(items)
                successfulItems.add(line)
            } else {
                invalidLines.add(line)
            }
        }
        // The total sums the expanded entries: "123 500 R 10" adds 500 + 5 × 10 = 550.
        return ParseResult(rawItems, successfulItems, invalidLines, skippedLines, rawItems.sumOf { it.amount })
    }

    // Returns the line's items, or an empty list when the line does not fit the display order.
    private fun parseLine(line: String): List<ParsedItem> {
        // The line holds a digit, so at least one token is left and tokens[0] exists.
        val tokens = line.split(separators).filter { it.isNotEmpty() }
        var i = 0
        fun isNumberToken(t: String) = t.all { it in '0'..'9' || it == '/' }

        // The number comes first (it may hold "/" for အကပ်); ထွိုင် lines have none.
        val number = if (isNumberToken(tokens[0])) tokens[i++] else ""
        // Any other non-number token here is taken as the keyword; an unknown one expands to nothing.
        val keyword = tokens.getOrNull(i)?.takeIf { !isNumberToken(it) && !it.equals("R", true) }
        if (keyword != null) i++

        // The amount, either plain or "amount/reverseAmount" in the slash form.
        val amountParts = tokens.getOrNull(i++)?.split("/") ?: return emptyList()
        // "500/" splits to "500" and "", and the empty part makes the line invalid.
        if (amountParts.size > 2 || !amountParts.all { isDigits(it) }) return emptyList()
        // An amount too large for Int gives null, so the line is invalid.
        val amount = amountParts[0].toIntOrNull() ?: return emptyList()
        var reverseAmount = amountParts.getOrNull(1)?.let { it.toIntOrNull() ?: return emptyList() } ?: 0
        val useSlash = amountParts.size == 2
        var isReverse = useSlash

        // An optional R with an optional reverse amount, only after a plain amount.
        if (!useSlash && tokens.getOrNull(i)?.equals("R", true) == true) {
            isReverse = true
            i++
            tokens.getOrNull(i)?.takeIf { isDigits(it) }?.let {
                reverseAmount = it.toIntOrNull() ?: return emptyList()
                i++
            }
        }
        // Any leftover token makes the whole line invalid, not just that token.
        if (i != tokens.size) return emptyList()

        return expandToEntries(number, keyword, amount, reverseAmount, isReverse, useSlash)
            .map { (n, a) -> ParsedItem(n, a) }
    }
}
