/*
 * Suspends the inbox screen's effect in the view model's endless poll loop until its scope is
 * cancelled.
 */
package it.selvitro.customer.features.messages

/**
 * The inbox screen's poll effect: hands off to [MessagesInboxViewModel.poll], an immediate first
 * load, then a re-fetch every [MessagesInboxViewModel.POLL_MS] for as long as the caller's scope
 * is active.
 */
internal suspend fun MessagesInboxViewModel.pollMessages() {
    poll()
}
