package galletix.Admin

/**
 * One sub-user (bettor) of a broker as get_sub_users.php lists it.
 */
data class AdminSubUser(
    val id: Int,
    val parentUserId: Int,
    val displayId: Int,
    val username: String,
    val commissionRate: Int,
    val isActive: Boolean,
    val totalSales: Double,
    val commissionAmount: Double,
    val netAmount: Double
)

/** The commission list's other name for a sub-user. */
typealias SubUser = AdminSubUser
