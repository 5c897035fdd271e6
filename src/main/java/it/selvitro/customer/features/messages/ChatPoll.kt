package it.selvitro.customer.features.messages

/**
 * The chat screen's poll effect: hands off to [ChatViewModel.poll], which runs for as long as
 * the caller's scope is active.
 */
internal suspend fun ChatViewModel.pollChat() = poll()
