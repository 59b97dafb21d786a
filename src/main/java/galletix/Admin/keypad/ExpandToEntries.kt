package galletix.Admin.keypad

/**
 * Expands one keypad entry into (number, amount) pairs, following the keypad rules.
 * Anything that does not fit a rule gives an empty list, which is how a mistake is reported.
 */
fun expandToEntries(
    number: String,
    keyword: String?,
    amount: Int,
    reverseAmount: Int,
    isReverse: Boolean,
    useSlash: Boolean,
): List<Pair<String, Int>> {
    // An amount of 0 or less gives nothing, whatever the keyword.
    if (amount <= 0) return emptyList()
    // Only ASCII digits count; Char.isDigit() would also take Myanmar digits.
    val digitsOnly = number.all { it in '0'..'9' }

    if (keyword == null) {
        // Without a keyword the number must be exactly three ASCII digits.
        if (number.length != 3 || !digitsOnly) return emptyList()
        if (!isReverse && !useSlash) return listOf(number to amount)
        // The typed number comes first, then the other distinct orderings in ascending order.
        val others = listOf("012", "021", "102", "120", "201", "210")
            .map { p -> p.map { number[it - '0'] }.joinToString("") }
            .filter { it != number }.distinct().sorted()
        // With a slash, the second amount always applies, and 0 drops the other orderings. With R
        // and no second amount they take the main amount. For example, "123" R with amount 100
        // gives 123, 132, 213, 231, 312 and 321, all at 100. "112" gives 112, 121 and 211.
        val rev = if (useSlash || reverseAmount > 0) reverseAmount else amount
        return listOf(number to amount) + if (rev > 0) others.map { it to rev } else emptyList()
    }

    val groups = number.split("/")
    // Only the shape of number is checked here; the filter below does the selecting.
    val valid = when (keyword) {
        "ထိပ်", "လယ်", "နောက်", "ရှေ့ပူး", "နောက်ပူး", "ဘရိတ်", "အပါ",
        "စုံရှေ့ကပ်", "စုံနောက်ကပ်", "စုံရှေ့နောက်", "မရှေ့ကပ်", "မနောက်ကပ်", "မရှေ့နောက်" -> number.length == 1 && digitsOnly
        "ရှေ့စီးရီး", "လယ်စီးရီး", "နောက်စီးရီး" -> number.length == 2 && digitsOnly
        "ထွိုင်" -> number.isEmpty()
        "ခွေ" -> digitsOnly && number.toSet().size >= 3
        "ခွေပူး" -> digitsOnly && number.isNotEmpty()
        "အကပ်" -> groups.size == 3 && groups.all { g -> g.isNotEmpty() && g.all { it in '0'..'9' } }
        else -> false
    }
    if (!valid) return emptyList()

    // The blank fallback only applies to ထွိုင်, whose number must be empty and whose filter never
    // reads d.
    val d = number.firstOrNull() ?: ' '
    // d E E (front) and/or E E d (back), with s the even or odd digits.
    fun kap(n: String, s: String, front: Boolean, back: Boolean) =
        front && n[0] == d && n[1] in s && n[2] in s || back && n[0] in s && n[1] in s && n[2] == d
    // For example, d=5 with even front gives 500, 502 … 588: 25 numbers.
    val even = "02468"
    val odd = "13579"

    // Walking 000..999 keeps the list ascending and free of repeats.
    return (0..999).map { it.toString().padStart(3, '0') }.filter { n ->
        when (keyword) {
            "ထိပ်" -> n[0] == d
            "လယ်" -> n[1] == d
            "နောက်" -> n[2] == d
            "ရှေ့ပူး" -> n[0] == d && n[1] == d
            "နောက်ပူး" -> n[1] == d && n[2] == d
            "ဘရိတ်" -> n.sumOf { it - '0' } % 10 == d - '0'
            "အပါ" -> d in n
            "ထွိုင်" -> n[0] == n[1] && n[1] == n[2]
            "ရှေ့စီးရီး" -> n.substring(1) == number
            "လယ်စီးရီး" -> n[0] == number[0] && n[2] == number[1]
            "နောက်စီးရီး" -> n.startsWith(number)
            "ခွေ" -> n.toSet().size == 3 && n.all { it in number }
            "ခွေပူး" -> n.all { it in number }
            "အကပ်" -> (0..2).all { n[it] in groups[it] }
            "စုံရှေ့ကပ်" -> kap(n, even, front = true, back = false)
            "စုံနောက်ကပ်" -> kap(n, even, front = false, back = true)
            "စုံရှေ့နောက်" -> kap(n, even, front = true, back = true)
            "မရှေ့ကပ်" -> kap(n, odd, front = true, back = false)
            "မနောက်ကပ်" -> kap(n, odd, front = false, back = true)
            "မရှေ့နောက်" -> kap(n, odd, front = true, back = true)
            else -> false
        }
    }.map { it to amount }
}
