package app.twg

/**
 * Account snapshot; email, plan, purchaseUrl and deviceId may each be null.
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
)
