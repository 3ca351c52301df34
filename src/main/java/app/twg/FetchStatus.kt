/*
 * Reads Core.status() and passes it to the model's parseStatus, returning the parsed Status.
 */
package app.twg

suspend fun fetchStatus(model: Model): Status {
    return model.parseStatus(Core.status())
}
