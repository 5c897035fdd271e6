/*
 * The Trips tab for a guest: a header, the suitcase art, why to sign in, Google (when offered)
 * and email sign-in buttons, the legal notice, and the transfer requests this device made as a
 * guest, each opening its offers. Email sign-in opens the shared sign-in sheet; Google runs
 * through the same sheet's flow directly.
 */
package it.selvitro.customer.features.trips

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import it.selvitro.core.design.BkColor
import it.selvitro.customer.R
import it.selvitro.customer.app.LocalAppGraph
import it.selvitro.customer.auth.rememberGoogleIdTokenSource
import it.selvitro.customer.design.BkCustomer
import it.selvitro.customer.design.BkCustomerCard
import it.selvitro.customer.design.BkHeader
import it.selvitro.customer.design.BkIconButton
import it.selvitro.customer.design.IconButtonLook
import it.selvitro.customer.design.rememberStrings
import it.selvitro.customer.features.auth.AuthErrorLine
import it.selvitro.customer.features.auth.LegalNotice
import it.selvitro.customer.features.auth.SignInCopy
import it.selvitro.customer.features.auth.SignInContext
import it.selvitro.customer.features.auth.SignInEntry
import it.selvitro.customer.features.auth.SignInEntryViewModel
import kotlinx.coroutines.launch

/**
 * [signedOutOffers] shows the Google button (the app offers Google sign-in); [onOpenLegal] opens
 * a legal document by id and [onOpenOffers] a guest request's offers by job id.
 */
@Composable
fun TripsSignedOutScreen(
    onOpenLegal: (String) -> Unit,
    signedOutOffers: Boolean,
    onOpenOffers: (String) -> Unit,
) {
    // The app graph is read here once and shared below: its session decides whether a Google
    // sign-in went through, its guestTenders feed the request card, and it is passed to the flow
    // and to startFollowUp.
    val graph = LocalAppGraph.current
    val strings = rememberStrings()
    // Scope of the Google sign-in coroutine; it belongs to this composition, so the sign-in stops
    // if the screen leaves.
    val scope = rememberCoroutineScope()
    // Whether the sign-in sheet at the end is shown. The email button and a finished Google
    // sign-in set it to true, and the sheet's onDismiss sets it back to false. Being saveable, an
    // open sheet stays open after the activity is recreated.
    var signingIn by rememberSaveable { mutableStateOf(false) }
    // The same view model the sign-in sheet uses, so a Google sign-in started here continues in
    // the sheet's follow-up.
    val entry: SignInEntryViewModel = viewModel(key = "signin-entry:sheet")
    // The sign-in flow for the sheet context. Its busy and error values drive the Google button's
    // spinner and the error line below, so the guest sees progress and failure on this screen, not
    // in the sheet.
    val flow = entry.flow(graph, SignInContext.Sheet, null)
    // Kept as a local and handed to the view model only when the button is tapped, just before the
    // flow runs.
    val googleSource = rememberGoogleIdTokenSource()

    Column(
        Modifier.fillMaxSize().background(BkColor.screen).verticalScroll(rememberScrollState()).testTag("screen.tripsSignedOut"),
    ) {
        BkHeader(stringResource(R.string.tab_trips))
        Column(
            Modifier.fillMaxWidth().padding(horizontal = BkCustomer.Spacing.page).padding(bottom = BkCustomer.Spacing.xl),
            verticalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.l),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            TripsSuitcaseArt(Modifier.padding(vertical = 8.dp))
            Text(
                stringResource(R.string.trips_signed_out_title),
                style = TextStyle(color = BkColor.ink, fontSize = 22.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center),
            )
            Text(
                stringResource(R.string.trips_signed_out_body),
                style = TextStyle(color = BkColor.muted, fontSize = 16.sp, textAlign = TextAlign.Center),
            )
            // Both the Google button and its error line exist only when signedOutOffers is true.
            if (signedOutOffers) {
                BkIconButton(
                    stringResource(R.string.trips_continue_google),
                    look = IconButtonLook.Outline(BkColor.ink, BkColor.line2),
                    onClick = {
                        entry.googleSource = googleSource
                        scope.launch {
                            // This suspends until the Google attempt ends. The result is then
                            // judged by the session, not by a return value. On success the
                            // follow-up step is started before signingIn opens the sheet, so the
                            // sheet opens on that step. On failure the sheet stays closed and any
                            // error shows through flow.error.
                            signInWithGoogle(flow)
                            // A session opens the sheet on its follow-up step.
                            if (graph.session.isSignedIn) {
                                entry.startFollowUp(graph, SignInContext.Sheet)
                                signingIn = true
                            }
                        }
                    },
                    loading = flow.busy,
                    modifier = Modifier.testTag("trips.google"),
                    leading = googleGlyphLambda,
                )
                // The error line appears only when the flow holds an error and errorLine gives a
                // line for it. When errorLine returns null, nothing is shown.
                flow.error?.let { e -> SignInCopy.errorLine(e, strings)?.let { AuthErrorLine(it, tag = "trips.google.error") } }
            }
            // Email sign-in only opens the sheet; entering the email and the code all happens
            // inside SignInEntry.
            BkIconButton(
                stringResource(R.string.trips_continue_email),
                look = IconButtonLook.Solid(BkColor.ink, androidx.compose.ui.graphics.Color.White, BkColor.ink),
                onClick = { signingIn = true },
                modifier = Modifier.testTag("trips.email"),
                leading = mailOutlineLambda,
            )
            LegalNotice(strings, onOpenLegal)
            // Requests this device sent as a guest, waiting for offers.
            val guests = graph.guestTenders.open
            // With no open guest requests, the card is left out entirely rather than shown empty.
            if (guests.isNotEmpty()) {
                // Tapping a row passes that request's jobId to onOpenOffers. The jobId is also
                // part of each row's test tag, so every row can be found on its own.
                BkCustomerCard(Modifier.fillMaxWidth().testTag("trips.guestOffers")) {
                    guests.forEach { tender ->
                        Column(
                            Modifier.fillMaxWidth().clickable { onOpenOffers(tender.jobId) }.testTag("trips.guest.${tender.jobId}"),
                        ) {
                            Text(tender.routeLabel, style = TextStyle(color = BkColor.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold))
                            Text(stringResource(R.string.trips_status_awaiting_offers), style = TextStyle(color = BkColor.muted, fontSize = 14.sp))
                        }
                    }
                }
            }
        }
    }
    // Placed outside the scrolling Column and called every time; signingIn alone decides whether
    // the sheet is showing.
    SignInEntry(signingIn, SignInContext.Sheet, onDismiss = { signingIn = false })
}
