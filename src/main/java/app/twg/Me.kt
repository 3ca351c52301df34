package app.twg

/**
 * Trailing fields have defaults so callers may omit them; equality compares every field.
 */
data class Me(
    val email: String?,
    val nickname: String,
    val guest: Boolean,
    val hasPassword: Boolean,
    val plan: Plan?,
    val purchaseUrl: String?,
    /** This device's id, so it can be recognised in [devices]. */
    val deviceId: String?,
    val devices: List<Triple<String, String, Boolean>>,
    val dailyFree: Pair<Long, Boolean>? = null,
    val id: String = "",
    val phone: String? = null,
    val createdAt: Long? = null,
    val devicePlatforms: List<String> = emptyList(),
    val online: Int = 0,
)
