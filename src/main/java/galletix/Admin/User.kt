package galletix.Admin

/**
 * One broker as get_users.php lists it; the money fields are the session's totals.
 */
data class User(
    val id: Int,
    val displayId: Int,
    val username: String,
    val commissionRate: Int,
    val compensation: Int,
    val tutRatio: Int,
    val isActive: Boolean,
    val password: String,
    val totalSales: Double,
    val commissionAmount: Double,
    val netAmount: Double
)
