/*
 * Renders the post-sign-in flow by reading the coordinator's current step on every recomposition
 * and showing one composable per step, with each callback sending user actions back into the
 * coordinator or into suspending helpers such as submitEmailCode and completeClaim. When the step
 * becomes Done, an effect runs completeSignIn on the main thread and only then closes the screen.
 * The Add-booking sheet sits outside the step switch and is driven by a local saveable flag
 * together with the ClaimList step. onMain is the shared helper that moves suspending work onto
 * the main dispatcher, and the private loading composables draw either a spinner or a skeleton of
 * the claim list.
 */
package it.selvitro.customer.features.auth

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import it.selvitro.core.design.BkColor
import it.selvitro.customer.R
import it.selvitro.customer.app.LocalAppGraph
import it.selvitro.customer.design.BkCustomer
import it.selvitro.customer.design.rememberStrings
import it.selvitro.customer.features.lookup.AddBookingSheet
import it.selvitro.customer.features.lookup.PhoneVerifySheet

import it.selvitro.customer.api.ApiError
import it.selvitro.customer.api.TravelerProfile
import it.selvitro.customer.api.TripSummary
import it.selvitro.customer.app.AppRouter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The screen a freshly signed-in account is steered through after sign-in.
 * It renders the coordinator's current step (loading, private relay email,
 * email code, booking claim, phone verification) and calls [onClose] once
 * the flow is done.
 */
@Composable
fun PostSignInScreen(
    coordinator: PostSignInCoordinator,
    onClose: () -> Unit,
    relayPrefill: String? = null,
) {
    val appGraph = LocalAppGraph.current
    val router = appGraph.router
    val strings = rememberStrings()
    // The Done effect is keyed only on the coordinator, so it can outlive a recomposition that
    // passes a new onClose; reading through this updated state makes it call the latest callback
    // instead of the one captured when the effect started.
    val close by rememberUpdatedState(onClose)
    // While the step is Working, a session-expired sign-in shows a plain spinner instead of the
    // booking-check status with skeleton cards.
    val sessionExpired = coordinator.context is SignInContext.SessionExpired
    // Whether the Add-booking sheet opened from the claim prompt's "fill it in
    // yourself" is shown; saveable so it survives rotation.
    var addBookingOpen by rememberSaveable { mutableStateOf(false) }
    // This scope is tied to the composition and is cancelled when the screen leaves it, so a
    // completeClaim launched from it stops with the screen.
    val scope = rememberCoroutineScope()
    val api = coordinator.accountApi
    Box(
        Modifier
            .fillMaxSize()
            .background(BkColor.screen)
            .testTag("screen.postSignIn"),
    ) {
        // Binding the step to a val lets each branch smart-cast it and read fields such as email,
        // trips or phone.
        when (val step = coordinator.step) {
            PostSignInCoordinator.Step.Working -> PostSignInLoading(
                checksBookings = !sessionExpired,
            )
            is PostSignInCoordinator.Step.Done -> {
                // The loading view stays on screen while the completion effect runs, so the Done
                // step never draws an empty screen.
                PostSignInLoading(checksBookings = false)
                // The effect runs once per coordinator instance. close() is reached only after
                // completeSignIn returns, so if that call throws, the screen is not closed.
                LaunchedEffect(coordinator) {
                    onMain { completeSignIn(coordinator, router) }
                    close()
                }
            }
            is PostSignInCoordinator.Step.PrivateRelay -> PrivateRelayEmailScreen(
                relayEmail = step.relayEmail,
                coordinator = coordinator,
                prefill = relayPrefill,
            )
            is PostSignInCoordinator.Step.VerifyEmail -> {
                // Keying on the email makes a new address start a fresh code screen, with none of
                // the remembered state from the previous address.
                key(step.email) {
                    // System Back returns from the code screen to the email step.
                    BackHandler { coordinator.backFromCode() }
                    // Each callback returns a message or null. A non-null result from
                    // submitEmailCode or resendEmailCode is turned into text by codeFailure or
                    // sendFailure, and a null result is passed straight through as null.
                    EmailCodeScreen(
                        email = step.email,
                        length = 6,
                        minutes = coordinator.codeMinutes,
                        looksForBookings = coordinator.context.looksForBookingsAfterVerify,
                        verify = { code ->
                            onMain { submitEmailCode(coordinator, step, code) }
                                ?.let { PostSignInCoordinator.codeFailure(it, strings) }
                        },
                        resend = {
                            onMain { resendEmailCode(coordinator, step) }
                                ?.let { PostSignInCoordinator.sendFailure(it, strings) }
                        },
                        onBack = { coordinator.backFromCode() },
                        onChangeEmail = if (coordinator.canChangeEmail) {
                            { coordinator.backFromCode() }
                        } else {
                            // When the coordinator forbids changing the email, no change-email
                            // callback is given at all, rather than one that does nothing.
                            null
                        },
                        initialFailure = coordinator.codeSendError
                            ?.let { PostSignInCoordinator.sendFailure(it, strings) },
                    )
                }
            }
            is PostSignInCoordinator.Step.ClaimList -> {
                // holdAtShell is true only when the sign-in came from the Welcome context.
                ClaimBookingsScreen(
                    trips = step.trips,
                    bookedWith = coordinator.bookedWith,
                    coordinator = coordinator,
                    showsSkip = coordinator.context == SignInContext.Welcome,
                    onAddByReference = { addBookingOpen = true },
                )
            }
            is PostSignInCoordinator.Step.VerifyPhone -> {
                // Keying on the phone number resets the sheet's remembered state whenever a
                // different number is shown.
                key(step.phone) {
                    // onVerified is not a suspending callback, so completeClaim is launched in the
                    // screen's scope.
                    PhoneVerifySheet(
                        api = api,
                        prefill = step.phone,
                        onVerified = { profile, claimable ->
                            scope.launch { completeClaim(coordinator, profile, claimable) }
                        },
                        onCancel = { coordinator.backFromCode() },
                    )
                }
            }
        }
    }

    // The sheet is composed whatever the step is, but it opens only on ClaimList. If the step
    // changes while the flag is still true, the sheet hides, and it reopens when ClaimList
    // returns, because only onClaim and onDismiss clear the flag.
    AddBookingSheet(
        visible = addBookingOpen && coordinator.step is PostSignInCoordinator.Step.ClaimList,
        api = api,
        onClaimed = { addBookingOpen = false },
        onCancel = { addBookingOpen = false },
    )
}

/**
 * Runs [block] on `Dispatchers.Main.immediate`, so calls made from coroutines
 * happen on the main thread.
 */
suspend fun <T> onMain(block: suspend () -> T): T =
    withContext(Dispatchers.Main.immediate) { block() }

/** Ends the follow-up: reloads trips and routes the app (see [PostSignInCoordinator.finish]). */
internal suspend fun completeSignIn(coordinator: PostSignInCoordinator, router: AppRouter) =
    FinishSignIn(coordinator, router)()

/** Confirms [code] for the address of the VerifyEmail [step]. */
internal suspend fun submitEmailCode(
    coordinator: PostSignInCoordinator,
    step: PostSignInCoordinator.Step,
    code: String,
): ApiError? = ConfirmEmailCode(coordinator, step, code)()

/** Sends a fresh code to the address of the VerifyEmail [step]. */
internal suspend fun resendEmailCode(coordinator: PostSignInCoordinator, step: PostSignInCoordinator.Step): ApiError? =
    SubmitEmail(coordinator, step)()

/** Hands a verified phone (and what it can claim) back to the coordinator on the main thread. */
internal suspend fun CoroutineScope.completeClaim(
    coordinator: PostSignInCoordinator,
    profile: TravelerProfile,
    claimable: List<TripSummary>,
) = PhoneVerifiedOnMain(coordinator, profile, claimable)(this)

/**
 * Loading state. With [checksBookings] it shows a "checking bookings" status
 * row above skeleton cards; otherwise a centered spinner.
 */
@Composable
private fun PostSignInLoading(checksBookings: Boolean) {
    // The outer column fills the screen and scrolls, while the inner column is capped at 560dp and
    // centered, which keeps content readable on wide screens.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Column(
            Modifier
                .widthIn(max = 560.dp)
                .fillMaxWidth()
                .padding(horizontal = BkCustomer.Spacing.page)
                .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The brand header is shown in both loading variants.
            PostSignInBrand()
            if (checksBookings) {
                // The status row is one merged accessibility node; the
                // skeleton below is hidden from accessibility.
                Row(
                    Modifier.padding(top = 24.dp)
                        .semantics(mergeDescendants = true) {}
                        .testTag("claim.checking"),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CircularProgressIndicator(
                        Modifier.size(22.dp),
                        color = BkColor.azure,
                        strokeWidth = 2.5.dp,
                    )
                    Text(
                        stringResource(R.string.claim_checking),
                        style = TextStyle(
                            color = BkColor.ink,
                            fontSize = 17.sp,
                            fontWeight = FontWeight.SemiBold,
                        ),
                    )
                }
                Column(
                    Modifier.clearAndSetSemantics {},
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Three identical skeleton cards fill the space below the status row.
                    repeat(3) { SkeletonCard() }
                }
            } else {
                // The 120dp top padding moves the lone spinner down from the brand header toward
                // the middle of the screen.
                CircularProgressIndicator(
                    Modifier.padding(top = 120.dp).testTag("postSignIn.spinner"),
                    color = BkColor.azure,
                )
            }
        }
    }
}

/** Decorative skeleton of the trip-list card the claim prompt renders. */
@Composable
private fun SkeletonCard() {
    // One shape is shared by the background and the border so their corners line up.
    val shape = RoundedCornerShape(BkCustomer.Radius.card)
    Row(
        Modifier
            .fillMaxWidth()
            .background(BkColor.card, shape)
            .border(1.dp, BkColor.line, shape)
            .padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A fixed 48dp rounded tile sits at the start of the card, and the text bars follow it.
        Box(Modifier.size(48.dp).background(BkColor.card2, RoundedCornerShape(BkCustomer.Radius.tile)))
        Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
            // The bars get shorter from top to bottom (170, 110, 80dp), and the first is taller
            // (14dp against 11dp), which mimics a title line over two detail lines.
            Bar(width = 170.dp, height = 14.dp)
            Bar(width = 110.dp, height = 11.dp)
            Bar(width = 80.dp, height = 11.dp)
        }
        // The weighted spacer pushes the 30dp box to the card's end edge, whatever width the bars
        // take.
        Spacer(Modifier.weight(1f))
        Box(Modifier.size(30.dp).background(BkColor.card2, RoundedCornerShape(7.dp)))
    }
}

/**
 * Draws a flat placeholder bar of the given size. Because CircleShape is applied to a box wider
 * than it is tall, the bar has fully rounded ends.
 */
@Composable
private fun Bar(width: Dp, height: Dp) {
    Box(Modifier.size(width, height).background(BkColor.card2, CircleShape))
}
