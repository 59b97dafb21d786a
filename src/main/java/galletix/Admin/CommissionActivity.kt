package galletix.Admin

/**
 * A shared, process-wide list rather than an Activity; every caller reads and replaces the same
 * instance.
 */
object CommissionActivity {
    // This will be initialized when SubUser data is available
    var staticCommissionList: MutableList<Commission> = mutableListOf()
    
    // Initialize commission list from SubUser data
    fun initializeFromSubUsers(subUsers: List<SubUser>) {
        // Each initialize call replaces the whole list, so the most recent source is the only one
        // kept.
        staticCommissionList.clear()
        // The id becomes a string, and the multiplier always starts at 0 because sub-users don't
        // carry one.
        subUsers.forEach { subUser ->
            staticCommissionList.add(
                Commission(
                    commissionId = subUser.id.toString(),
                    name = subUser.username,
                    commissionRate = subUser.commissionRate,
                    multiplier = 0 // Default multiplier
                )
            )
        }
    }
    
    // Initialize commission list from AdminSubUser data
    fun initializeFromAdminSubUsers(adminSubUsers: List<AdminSubUser>) {
        // Clears the list like initializeFromSubUsers, so the two sources never mix.
        staticCommissionList.clear()
        // Same mapping as for SubUser: the id as a string, the username as the name, and a
        // multiplier of 0.
        adminSubUsers.forEach { adminSubUser ->
            staticCommissionList.add(
                Commission(
                    commissionId = adminSubUser.id.toString(),
                    name = adminSubUser.username,
                    commissionRate = adminSubUser.commissionRate,
                    multiplier = 0 // Default multiplier
                )
            )
        }
    }
}
