/*
 * Drives the whole app under Robolectric through its Compose test tags, one test per account job.
 * Each test checks its outcome twice: once in the session held by the current CustomerAppGraph,
 * and once in the test backend's server state (users, bookings, issued codes and auth sessions).
 * Most tests pass the welcome screen, reach a sign-in or add-booking form, and then use
 * enterCodeSentTo to read the one-time code the server recorded and type it. Bookings are seeded
 * straight into the server store under its lock before the UI looks them up. The addresses made by
 * fresh differ on every call, so tests never share users or codes.
 */
package it.selvitro.customer.account

import it.selvitro.customer.appComposeRule
import androidx.compose.ui.test.SemanticsNodeInteractionCollection
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import it.selvitro.customer.TestBackend
import it.selvitro.customer.AppTest
import it.selvitro.customer.api.ApiError
import it.selvitro.customer.app.CustomerAppGraph
import it.selvitro.customer.app.MainActivity
import it.selvitro.customer.auth.AuthError
import it.selvitro.customer.auth.GoogleSignIn
import it.selvitro.customer.features.auth.SignInContext
import it.selvitro.customer.features.auth.newSignInFlow
import it.selvitro.customer.pastWelcome
import it.selvitro.customer.signIn
import it.selvitro.customer.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.Booking
import java.time.LocalDate
import it.selvitro.customer.waitForTag
import it.selvitro.customer.waitWhileAppRuns

/** Jobs 37-45 (account and identity), each run from the app's start against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest : AppTest() {
    /**
     * Every UI lookup, wait and action in this class goes through this rule.
     */
    @get:Rule
    val compose = appComposeRule()

    /**
     * Both are getters, so each use reads the server and graph current at that moment rather than
     * values captured when the test instance was built.
     */
    private val server get() = TestBackend.server
    private val graph get() = CustomerAppGraph.current

    /** Job 37, with a blank email and a wrong code on the way. */
    @Test
    fun signInWithEmailCode() {
        val email = fresh("new")
        openSignInFromProfile()
        // Pressing continue on an empty field must show the validation message instead of sending
        // a code.
        compose.onNodeWithTag("signin.continue").performClick()
        compose.waitForText("Enter a valid email address.")
        // The address is typed in upper case, but every later check uses the lower-case form, so
        // sign-in must lower-case it before sending the code and creating the account.
        compose.onNodeWithTag("signin.email").performTextInput(email.uppercase())
        compose.onNodeWithTag("signin.continue").performClick()
        // With wrongFirst, the screen must show the wrong-code message once before the real code
        // is accepted.
        val code = enterCodeSentTo(email, wrongFirst = true)
        // Waits up to 10 seconds, with the app running, for the session to report that it is
        // signed in.
        compose.waitWhileAppRuns(10_000) { graph.session.isSignedIn }
        assertEquals(email, graph.session.account?.email)
        // Signing in with a new address also created that user on the server.
        assertTrue(server.users.any { it.email == email })
        // Nothing to claim: the follow-up ends on the Trips tab, empty.
        compose.waitForTag("trips.empty.link")
        assertNull(server.lastCode(email)) // the code was used up
        // The server issued a six-digit code for this sign-in.
        assertEquals(6, code.length)
    }

    /** Job 38: no Google client or provider here, so no Google button, and the flow's error path. */
    @Test
    fun signInWithGoogleIsUnavailable() {
        openSignInFromProfile()
        // No node carries the signin.google tag, so the button is not composed at all.
        assertTrue(compose.onAllNodesWithTag("signin.google").fetchSemanticsNodes().isEmpty())
        // Builds the flow directly rather than through the screen, so its error state can be read
        // after the call.
        val flow = newSignInFlow(graph, SignInContext.Sheet, null) { null }
        runBlocking { flow.signInWithGoogle() }
        // The flow records the failure in error instead of throwing it.
        assertEquals(AuthError.ProviderUnavailable, flow.error)
        // An id token is refused by the stand-in sign-in service, which has no Google provider.
        val refused = runCatching { runBlocking { GoogleSignIn({ "id-token" }, graph.goTrue).signIn() } }.exceptionOrNull()
        // If the check fails, its message shows what was actually thrown, or null.
        assertTrue("$refused", refused is AuthError.Server)
        assertFalse(graph.session.isSignedIn)
    }

    /** Job 39: profile completed, Apple relay email added and confirmed, its booking claimed. */
    @Test
    fun followUpAddsRelayEmailAndClaims() {
        // The address is unique per run; signing in with it makes the follow-up ask for another
        // email.
        val relay = "r${System.nanoTime()}@privaterelay.appleid.com"
        val booked = fresh("booked")
        // The booking has no owner and is under the second address, so there is something to claim
        // once that address is confirmed.
        val ref = addBooking(email = booked)
        openSignInFromProfile()
        compose.onNodeWithTag("signin.email").performTextInput(relay)
        compose.onNodeWithTag("signin.continue").performClick()
        enterCodeSentTo(relay)
        // After the relay sign-in, the app asks for another email and sends that address its own
        // code.
        compose.waitForTag("relay.email")
        compose.onNodeWithTag("relay.email").performTextInput(booked)
        compose.onNodeWithTag("relay.continue").performClick()
        enterCodeSentTo(booked)
        compose.waitForTag("claim.add")
        compose.onNodeWithTag("claim.add").performClick()
        // The account is found by the address used to sign in, not by the one added afterwards.
        val user = server.users.first { it.email == relay }
        // The claim is done once the server shows this user as the booking's owner.
        compose.waitWhileAppRuns(10_000) { server.bookings.first { it.ref == ref }.ownerId == user.id }
        assertEquals("en", user.locale)
        // secondaryEmails maps the added address to true only after its code was confirmed.
        assertEquals(true, user.secondaryEmails[booked])
    }

    /** Job 40: a refused token refreshes; a refused refresh asks to sign in again. */
    @Test
    fun sessionExpiredReauthenticates() {
        val email = fresh("expiry")
        compose.pastWelcome()
        signIn(email)
        // The profile call still returns after the access token is refused, so the app refreshed
        // its token and retried.
        server.expireAccessTokens()
        assertEquals(email, runBlocking { graph.accountApi.profile().email })
        // This token is signed out on the server next, which also makes the following refresh
        // fail.
        val token = runBlocking { graph.session.accessToken() }
        server.expireAccessTokens()
        runBlocking { graph.goTrue.signOut(token) } // the refresh token is revoked too
        // Opening Trips makes an authenticated call; the refresh now fails, and the app shows the
        // sign-in screen again.
        compose.onNodeWithTag("tab.trips").performClick()
        compose.waitForTag("signin.signOut")
        // The session is now signed out but still has an expiry; the next wait shows that signing
        // in again clears it.
        compose.waitWhileAppRuns(10_000) { !graph.session.isSignedIn && graph.session.expiry != null }
        // Nothing is typed here, yet the code is read for the same address, so the form must
        // already hold it.
        compose.onNodeWithTag("signin.continue").performClick()
        enterCodeSentTo(email)
        compose.waitWhileAppRuns(10_000) { graph.session.isSignedIn && graph.session.expiry == null }
        assertEquals(email, runBlocking { graph.accountApi.profile().email })
        compose.waitForTag("screen.trips")
    }

    /** Job 41: Profile -> Sign out -> confirm; the server session is revoked. */
    @Test
    fun signOutFromProfile() {
        compose.pastWelcome()
        signIn(fresh("out"))
        // Captured before signing out so the server can be asked about this token afterwards.
        val token = runBlocking { graph.session.accessToken() }
        compose.onNodeWithTag("tab.profile").performClick()
        compose.waitForTag("profile.sign-out")
        compose.onNodeWithTag("profile.sign-out").performScrollTo().performClick()
        compose.onNodeWithTag("profile.sign-out.confirm").performClick()
        compose.waitForTag("profile.signIn")
        assertFalse(graph.session.isSignedIn)
        // The server no longer maps the old token to a user, so the sign-out reached it.
        assertNull(server.store.auth.userFor(token))
    }

    /** Job 42: signed out, a wrong contact is not found (404 -> ApiError.NotFound), the right one is. */
    @Test
    fun findBookingByReferenceSignedOut() {
        compose.pastWelcome()
        compose.onNodeWithTag("tab.profile").performClick()
        compose.waitForTag("profile.find-booking")
        compose.onNodeWithTag("profile.find-booking").performScrollTo().performClick()
        compose.waitForTag("screen.findBooking")
        // This reference exists, since the second attempt finds it; only the contact is wrong at
        // first.
        compose.onNodeWithTag("find.ref").performTextInput("sv-900103")
        compose.onNodeWithTag("find.contact").performTextInput("someone.else@example.com")
        compose.onNodeWithTag("find.submit").performScrollTo().performClick()
        compose.waitForTag("lookup.notfound")
        // Replacement clears the wrong contact instead of appending to it.
        compose.onNodeWithTag("find.contact").performTextReplacement("marco.bianchi@example.com")
        compose.onNodeWithTag("find.submit").performScrollTo().performClick()
        compose.waitForTag("found.title")
        compose.waitForText("Gozzo Sorrentino 9 m", substring = true)
        // The lookup works signed out and does not sign anyone in.
        assertFalse(graph.session.isSignedIn)
    }

    /** Job 43: signed in, a booking made with another email is added after that email's code. */
    @Test
    fun addBookingByReference() {
        val booked = fresh("other")
        val ref = addBooking(email = booked)
        // The user signs in with a different address from the booking's, so adding the booking
        // needs proof of the booking's address.
        val email = startSignedInOnTrips()
        openAddBooking(ref, booked)
        compose.waitForTag("add.verify-note")
        // Submitting again from the preview starts verification, which sends a code to the
        // booking's address.
        compose.onNodeWithTag("find.submit").performScrollTo().performClick()
        enterCodeSentTo(booked)
        val user = server.users.first { it.email == email }
        compose.waitWhileAppRuns { server.bookings.first { it.ref == ref }.ownerId == user.id }
        compose.waitForTag("trips.hero") // the sheet closed on the booking, now on the Trips tab
    }

    /** Job 44: a booking made with a phone is added after verifying that phone by SMS code. */
    @Test
    fun verifyPhone() {
        // Seven digits come from nanoTime mod 10,000,000, padded with zeros; for example, a
        // remainder of 42 gives +393470000042.
        val phone = "+39347" + (System.nanoTime() % 10_000_000).toString().padStart(7, '0')
        val ref = addBooking(email = fresh("phone"), phone = phone)
        val email = startSignedInOnTrips()
        openAddBooking(ref, phone)
        compose.waitForTag("add.verify-note") // the preview needs phone proof
        compose.onNodeWithTag("find.submit").performScrollTo().performClick()
        // After the preview, the phone step asks to send an SMS code before anything is added.
        compose.waitForTag("phone.send")
        compose.onNodeWithTag("phone.send").performClick()
        enterCodeSentTo(phone)
        val user = server.users.first { it.email == email }
        compose.waitWhileAppRuns { server.bookings.first { it.ref == ref }.ownerId == user.id }
        compose.waitForTag("trips.hero")
        // Confirming the SMS code also stores the phone on the account and marks it verified.
        assertTrue(user.phoneVerified)
        assertEquals(phone, user.phone)
    }

    /** Job 45: Pay now on the trip; the Stripe stand-in answers unpaid; a paid one is a 409 Conflict. */
    @Test
    fun payDepositUnpaid() {
        compose.pastWelcome()
        val email = fresh("pay")
        signIn(email)
        // The booking is owned by the signed-in user from the start, so Trips lists it with a pay
        // button.
        val ref = addBooking(email = email, owner = server.users.first { it.email == email }.id)
        compose.onNodeWithTag("tab.trips").performClick()
        compose.waitForTag("trips.payNow")
        compose.onAllNodesWithTag("trips.payNow")[0].performClick()
        // Waits up to 20 seconds for the message saying the payment did not charge anything.
        compose.waitForText("nothing was charged", substring = true, timeoutMillis = 20_000)
        val booking = server.bookings.first { it.ref == ref }
        // The unpaid attempt left the booking's status and paid amount unchanged.
        assertEquals("awaiting_deposit", booking.status)
        assertEquals(0.0, booking.paid, 0.0)
        // Marks the deposit as paid under the store's lock, the same lock addBooking writes under;
        // deposit!! requires the seeded booking to have a deposit.
        synchronized(server.store) { booking.paid = booking.deposit!! }
        val error = runCatching { runBlocking { graph.accountApi.depositIntent(ref) } }.exceptionOrNull()
        // The error is compared by value, so it must carry exactly this code.
        assertEquals(ApiError.Conflict("deposit:already_paid"), error)
    }

    // ---- steps ---------------------------------------------------------------------------------

    private fun fresh(tag: String) = "$tag.${System.nanoTime()}@example.com"

    /** A boat trip in ten days, awaiting its deposit, booked with [email] / [phone]. */
    private fun addBooking(email: String, phone: String? = null, owner: String? = null): String = synchronized(server.store) {
        // The whole body holds the store's lock, so the reference is taken and the booking stored
        // together; the day is ten days from today in ISO form.
        val day = LocalDate.now().plusDays(10).toString()
        val b = Booking(server.store.nextRef(), "boat", "Test boat day", "Sorrento", day, null, "09:30", 2, 300.0, 90.0, "awaiting_deposit")
        // A null ownerId leaves the booking unclaimed, which the claim and add-booking tests rely
        // on.
        b.email = email; b.phone = phone; b.firstName = "Test"; b.lastName = "Traveller"; b.ownerId = owner
        server.store.bookings[b.ref] = b
        b.ref
    }

    /**
     * Returns only once the continue button is composed, so callers can type at once.
     */
    private fun openSignInFromProfile() {
        compose.pastWelcome()
        compose.onNodeWithTag("tab.profile").performClick()
        compose.waitForTag("profile.signIn")
        compose.onNodeWithTag("profile.signIn").performScrollTo().performClick()
        compose.waitForTag("signin.continue")
    }

    /** Types the code the stand-in issued for [contact] (a wrong one first when asked). */
    private fun enterCodeSentTo(contact: String, wrongFirst: Boolean = false): String {
        // Sending happens in the background, so this waits until the server has recorded a code
        // for this contact.
        compose.waitWhileAppRuns { server.lastCode(contact) != null }
        val code = server.lastCode(contact)!!
        compose.waitForTag("code.field")
        if (wrongFirst) {
            // Each digit moves up by one and 9 wraps to 0; for example, 123459 becomes 234560.
            // Every character changes, so a non-empty code always differs from its result.
            val wrong = code.map { if (it == '9') '0' else it + 1 }.joinToString("")
            assertNotEquals(code, wrong)
            compose.onNodeWithTag("code.field").performTextInput(wrong)
            compose.waitForText("That code isn't right. Check it and try again.")
            // Replacement clears the wrong code rather than adding digits after it.
            compose.onNodeWithTag("code.field").performTextReplacement(code)
        } else {
            compose.onNodeWithTag("code.field").performTextInput(code)
        }
        return code
    }

    /**
     * Returns the address so callers can find this user on the server.
     */
    private fun startSignedInOnTrips(): String {
        compose.pastWelcome()
        val email = fresh("me")
        signIn(email)
        compose.onNodeWithTag("tab.trips").performClick()
        return email
    }

    private fun openAddBooking(ref: String, contact: String) {
        // Reaches the add-booking form through the empty Trips tab's link, so the signed-in user
        // must own no bookings yet.
        compose.waitForTag("trips.empty.link")
        compose.onNodeWithTag("trips.empty.link").performScrollTo().performClick()
        compose.waitForTag("screen.addBooking")
        compose.onNodeWithTag("find.ref").performTextInput(ref)
        compose.onNodeWithTag("find.contact").performTextInput(contact)
        // Leaves the caller on the preview that follows the submit.
        compose.onNodeWithTag("find.submit").performScrollTo().performClick()
    }

}
