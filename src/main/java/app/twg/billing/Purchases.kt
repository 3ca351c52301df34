package app.twg.billing

// Store billing is switched off in this build.
object Purchases {
    /**
     * As a const, every read of STORE is the literal false.
     */
    const val STORE = false
}
