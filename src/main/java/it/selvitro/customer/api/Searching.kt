/*
 * Suspendable catalogue search contract returning a SearchPayload; implementers must supply only
 * the single-query form.
 */
package it.selvitro.customer.api

/**
 * Transfer catalogue search abstraction.
 */
interface Searching {
    suspend fun search(q: String): SearchPayload

    /** Search with a departure place; by default [from] is ignored and
     *  the call delegates to [search] with [q] only. */
    suspend fun search(q: String, from: String?): SearchPayload = search(q)
}
