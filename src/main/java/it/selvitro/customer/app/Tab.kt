/*
 * The four bottom-bar tabs, each with the root route it shows and the test tag of its bar item.
 */
package it.selvitro.customer.app

/**
 * A bottom-bar tab. [route] is the tab's root destination in the nav graph (a tab counts as
 * current when its route class is on the back stack); [tag] is the bar item's test tag. The bar
 * shows the items in declaration order.
 */
enum class Tab(val route: Any, val tag: String) {
    TRIPS(TripsRoute, "tab.trips"),
    EXPLORE(ExploreRoute, "tab.explore"),
    MESSAGES(MessagesRoute, "tab.messages"),
    PROFILE(ProfileRoute, "tab.profile"),
}
