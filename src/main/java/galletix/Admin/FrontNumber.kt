/*
 * Pairs an integer id with a number kept as a string.
 */
package galletix.Admin

data class FrontNumber(
    val id: Int,
    val number: String
)
