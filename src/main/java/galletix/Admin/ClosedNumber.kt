/*
 * Pairs an integer id with a number kept as a string.
 */
package galletix.Admin

data class ClosedNumber(
    val id: Int,
    val number: String
)
