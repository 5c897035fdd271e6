package it.selvitro.customer.transfer

import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import it.selvitro.customer.waitForTag

/** Taps the node tagged [tag] once it shows, scrolled into view when [scroll]. */
fun ComposeTestRule.tap(tag: String, scroll: Boolean = true) {
    waitForTag(tag)
    if (scroll) runCatching { onNodeWithTag(tag, useUnmergedTree = true).performScrollTo() }
    onNodeWithTag(tag, useUnmergedTree = true).performClick()
    waitForIdle()
}

/** Types [text] into the field tagged [tag]. */
fun ComposeTestRule.type(tag: String, text: String) {
    waitForTag(tag)
    runCatching { onNodeWithTag(tag, useUnmergedTree = true).performScrollTo() }
    onNodeWithTag(tag, useUnmergedTree = true).performTextReplacement(text)
    waitForIdle()
}

/** From Explore, as a user does: the Transfers chip, both places through the picker's search. */
fun ComposeTestRule.quoteAirportToSorrento() {
    tap("category.chip.transfers", scroll = false)
    waitForTag("screen.transferQuote")
    pick("transfer.from", "Naples Airport", "naples-airport")
    pick("transfer.to", "Sorrento", "sorrento")
}

private fun ComposeTestRule.pick(side: String, query: String, slug: String) {
    tap(side)
    type("transfer.locations.search", query)
    tap("location.$slug")
}

/** Quote form submitted: the drivers screen has loaded its comparison. */
fun ComposeTestRule.openDrivers() {
    quoteAirportToSorrento()
    tap("transfer.submit")
    waitForTag("screen.transferDrivers")
    waitUntil(30_000) {
        listOf("drivers.book", "drivers.tender").any { onAllNodes(hasTestTag(it)).fetchSemanticsNodes().isNotEmpty() }
    }
}

/** Fills the open contact sheet with a valid name and phone (and [email] when the sheet asks for one). */
fun ComposeTestRule.fillContact(email: String? = null) {
    type("contact.name", "Anna Bianchi")
    if (email != null) type("contact.email", email)
    type("contact.phone", "+39 333 1234567")
}
