package it.selvitro.customer.features.explore

/** The explore home's connectivity-driven presentation mode.
 *
 *  - [ONLINE]: render the home as normal.
 *  - [BANNER]: offline, but the content on hand is still shown, with a connectivity banner.
 *  - [SAVED_CONTENT]: offline with nothing cached — a single saved-content surface replaces the sections. */
enum class OfflineLook { ONLINE, BANNER, SAVED_CONTENT }
