/*
 * Suspending source of deal cards, delivering the whole list in one call.
 */
package it.selvitro.customer.api

/** Fetches the deals. */
public interface DealsLoading {
    public suspend fun deals(): List<DealCard>
}
