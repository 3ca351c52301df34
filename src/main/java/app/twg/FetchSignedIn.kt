package app.twg

import kotlinx.serialization.json.JsonObject

/** Asks the core whether an account is signed in. */
suspend fun fetchSignedIn(): JsonObject = Core.call("signed_in")
