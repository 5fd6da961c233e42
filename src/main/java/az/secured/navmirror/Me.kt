package az.secured.navmirror

/** The signed-in user's profile and subscription state. */
data class Me(
    val name: String,
    val email: String,
    val phone: String,
    val active: Boolean,
    val plan: String,
    val daysLeft: Int,
    val paidUntil: Long
)
