/*
 * One shared, stateless function object that maps every input to null.
 */
package it.selvitro.customer.features.explore

/**
 * Callback that ignores its argument and always yields `null`.
 */
object NullResultLambda : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
