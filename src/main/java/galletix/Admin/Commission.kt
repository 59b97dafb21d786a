/*
 * Holds an id and name as strings, with rate and multiplier defaulting to 0.
 */
package galletix.Admin

data class Commission(
    val commissionId: String,
    val name: String,
    val commissionRate: Int = 0,
    val multiplier: Int = 0
)
