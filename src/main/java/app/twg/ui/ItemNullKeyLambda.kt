/*
 * Key function that ignores its item and always returns null.
 */
package app.twg.ui

private object ItemNullKeyLambda : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
