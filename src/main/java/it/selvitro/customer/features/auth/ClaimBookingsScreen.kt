/*
 * Shows the trips found after sign-in as a checklist the user can claim into their account.
 * ClaimBookingsScreen keeps the selection as a saveable set of trip refs, and every card toggles
 * its own ref in that set. The docked button passes the refs from ClaimBookings.refsToClaim to
 * claim(), which launches a coroutine and maps any failure to an error line. The busy and error
 * states live in the screen and reach claim() only through getter and setter lambdas. Skip hands
 * control straight to the coordinator.
 */
package it.selvitro.customer.features.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.PostAdd
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkPrimaryButton
import it.selvitro.customer.R
import it.selvitro.customer.api.TripSummary
import it.selvitro.customer.app.Strings
import it.selvitro.customer.design.BkCustomer
import it.selvitro.customer.design.BkCustomerBrand
import it.selvitro.customer.design.BkStatusPill
import it.selvitro.customer.design.rememberStrings
import it.selvitro.customer.features.trips.TripPill
import it.selvitro.customer.features.trips.TripStatusStyle

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The brand mark shown at the top of the post-sign-in screens.
 */
@Composable
fun PostSignInBrand() {
    // Full width with a 44dp minimum height, so the brand row keeps the same height whatever the
    // mark's own size.
    Box(
        Modifier
            .fillMaxWidth()
            .padding(top = 8.dp)
            .heightIn(min = 44.dp),
        contentAlignment = Alignment.Center,
    ) {
        BkCustomerBrand(size = 34.dp, fontSize = 15.sp)
    }
}

/**
 * ClaimBookingsScreen — a checklist of the found [trips] to claim into the signed-in account.
 * Every trip starts selected.
 *
 * [bookedWith], when present, renders as a caption under the title. [showsSkip] adds a Skip link
 * that calls [PostSignInCoordinator.skip]. [onAddByReference], when given, adds an "add by
 * reference" action below the list, inside the scroll region.
 *
 * The claim button and Skip stay docked below the scroll so they are reachable without scrolling.
 */
@Composable
fun ClaimBookingsScreen(
    trips: List<TripSummary>,
    bookedWith: String?,
    coordinator: PostSignInCoordinator,
    showsSkip: Boolean,
    onAddByReference: (() -> Unit)? = null,
) {
    // The same strings are used for the count labels here and are passed down to the header, the
    // cards and claim().
    val strings = rememberStrings()
    // rememberCoroutineScope ties the claim coroutine to this composition, so it is cancelled if
    // the screen leaves composition.
    val scope = rememberCoroutineScope()

    // Keyed on the list: a new list resets the selection to every trip.
    var selected by rememberSaveable(
        trips,
        saver = listSaver<MutableState<Set<String>>, ArrayList<String>>(
            save = { listOf(ArrayList(it.value)) },
            restore = { mutableStateOf(it.first().toSet()) },
        ),
    ) {
        // Every ref in trips starts selected, and duplicate refs collapse into one entry. The
        // saver wraps the set in a single ArrayList and restores it from the list's first element.
        mutableStateOf(trips.map { it.ref }.toSet())
    }
    // Unlike the selection, busy and error use plain remember, so they are not saved and start
    // over as false and null when state is restored.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Derived, not remembered: follows whatever the restored set holds.
    val refs = ClaimBookings.refsToClaim(trips, selected)
    // Counts trips rather than set entries, so two trips that share a ref both count. For example,
    // with A, B and C shown and C unticked, the selection is {A, B} and the count is 2, which
    // picks the plural button label.
    val selectedCount = trips.count { it.ref in selected }
    // At large font scales the trip type icon is dropped to leave room for the text.
    val largeFont = LocalDensity.current.fontScale >= 1.5f

    // The content is capped at 560dp and centered so the cards don't stretch across wide panes.
    Column(Modifier.fillMaxSize().testTag("screen.claim"), horizontalAlignment = Alignment.CenterHorizontally) {
        // The weight gives the scroll region whatever height is left, which keeps the action
        // column below it on screen at all times.
        Column(
            Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The 560dp cap goes on this inner column, so the scroll region itself still spans the
            // full width and can be dragged anywhere.
            Column(
                Modifier
                    .widthIn(max = 560.dp)
                    .fillMaxWidth()
                    .padding(horizontal = BkCustomer.Spacing.page)
                    .padding(bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                PostSignInBrand()

                // The title counts every trip found, not just the selected ones, so unticking
                // cards never changes it.
                Header(count = trips.size, bookedWith = bookedWith, strings = strings)

                Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
                    // Each pill is worked out with the whole trips list as context, not from the
                    // trip alone.
                    trips.forEach { trip ->
                        val pill = TripStatusStyle.pill(trip, trips, strings)
                        // onToggle removes the ref if it is present and adds it otherwise. It also
                        // clears any error, so a failure message from an earlier selection does
                        // not stay on screen.
                        ClaimCard(
                            trip = trip,
                            pill = pill,
                            isOn = trip.ref in selected,
                            showsIcon = !largeFont,
                            strings = strings,
                            onToggle = {
                                selected = if (trip.ref in selected) selected - trip.ref else selected + trip.ref
                                error = null
                            },
                        )
                    }
                }

                // The row merges its children's semantics and takes the button role, so it is read
                // as one button. The icon has no description of its own because the text labels
                // it.
                if (onAddByReference != null) {
                    // A quiet text action rather than a primary button.
                    Row(
                        Modifier
                            .heightIn(min = BkCustomer.Size.minTouch)
                            .clickable(role = Role.Button, onClick = onAddByReference)
                            .semantics(mergeDescendants = true) {}
                            .testTag("claim.add-by-ref"),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Icon(Icons.Outlined.PostAdd, contentDescription = null, modifier = Modifier.size(20.dp), tint = BkColor.muted)
                        Text(stringResource(R.string.claim_add_by_ref), style = TextStyle(color = BkColor.muted, fontSize = 16.sp))
                    }
                }
            }
        }

        // This column comes after the weighted scroll region, so it stays docked at the bottom. It
        // has the same 560dp cap and padding as the content above it.
        Column(
            Modifier
                .widthIn(max = 560.dp)
                .fillMaxWidth()
                .background(BkColor.screen)
                .padding(horizontal = BkCustomer.Spacing.page)
                .padding(top = 8.dp, bottom = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The error appears just above the claim button and is cleared by a new tap or by any
            // change to the selection.
            error?.let { AuthErrorLine(it, tag = "claim.error") }

            // The label follows selectedCount. The button is enabled only while refs is not empty.
            // The lambdas let claim() read and write the live busy and error state when it runs,
            // rather than values captured at composition.
            BkPrimaryButton(
                strings.count(selectedCount, R.string.claim_add_one, R.string.claim_add),
                onClick = { claim(refs, scope, { busy }, { busy = it }, { error = it }, coordinator, strings) },
                loading = busy,
                enabled = refs.isNotEmpty(),
                modifier = Modifier.testTag("claim.add"),
            )

            // Skips straight away, with no confirmation.
            if (showsSkip) {
                // The whole width, at least a minimum touch height tall, acts as the Skip target.
                // It calls coordinator.skip() without checking busy.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = BkCustomer.Size.minTouch)
                        .clickable(role = Role.Button) { coordinator.skip() }
                        .testTag("claim.skip"),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = stringResource(R.string.relay_skip),
                        style = TextStyle(color = BkColor.azure2, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center),
                    )
                }
            }
        }
    }
}

/**
 * Submits the claim. Ignored while busy or with nothing selected; a failure shows
 * [ClaimBookings.claimErrorMessage] above the button.
 */
private fun claim(
    refs: List<String>,
    scope: CoroutineScope,
    isBusy: () -> Boolean,
    setBusy: (Boolean) -> Unit,
    setError: (String?) -> Unit,
    coordinator: PostSignInCoordinator,
    strings: Strings,
) {
    // This guard stops a second tap from starting another claim while one is running, and stops a
    // claim with no refs.
    if (isBusy() || refs.isEmpty()) return
    setError(null)
    // Busy is set before the launch, so a tap that arrives before the coroutine starts already
    // sees isBusy() as true and is ignored.
    setBusy(true)
    scope.launch {
        // A null result means the claim succeeded, and the error stays cleared. A non-null result
        // becomes the message shown above the button.
        val failure = onMain { claimFailure(coordinator, refs) }
        // Busy is reset whatever the result, so the button can be pressed again after a failure.
        setBusy(false)
        setError(failure?.let { ClaimBookings.claimErrorMessage(it, strings) })
    }
}

/**
 * A check mark on a [BkColor.ok] disc, the title and, when known, the booked-with caption, all
 * centered.
 */
@Composable
private fun Header(count: Int, bookedWith: String?, strings: Strings) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // A 64dp green disc with a 36dp white check. The icon has no description because the
        // heading text carries the meaning.
        Box(
            Modifier
                .padding(top = 8.dp)
                .size(64.dp)
                .background(BkColor.ok, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Outlined.Check, contentDescription = null, modifier = Modifier.size(36.dp), tint = Color.White)
        }

        // Singular or plural title chosen from count. The heading semantics let screen readers
        // jump to it.
        Text(
            text = strings.count(count, R.string.claim_title_one, R.string.claim_title),
            modifier = Modifier.semantics { heading() }.testTag("claim.title"),
            style = TextStyle(color = BkColor.ink, fontSize = 32.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, lineHeight = 38.sp),
        )

        // With no booked-with value the caption is left out entirely, with no empty space kept for
        // it.
        if (bookedWith != null) {
            Text(
                text = strings.get(R.string.claim_booked_with, bookedWith),
                style = TextStyle(color = BkColor.muted, fontSize = 16.sp, textAlign = TextAlign.Center),
            )
        }
    }
}

/**
 * One trip row. The whole card toggles with the checkbox role; the trip type icon shows only when
 * [showsIcon] is set.
 */
@Composable
private fun ClaimCard(
    trip: TripSummary,
    pill: TripPill?,
    isOn: Boolean,
    showsIcon: Boolean,
    strings: Strings,
    onToggle: () -> Unit,
) {
    val shape = RoundedCornerShape(BkCustomer.Radius.card)
    // toggleable with the checkbox role makes the whole card the tap target. Merged semantics read
    // the texts and the on or off state as one item. The test tag uses trip.id, not the ref.
    Row(
        Modifier
            .fillMaxWidth()
            .background(BkColor.card, shape)
            .border(1.dp, BkColor.line, shape)
            .toggleable(value = isOn, role = Role.Checkbox, onValueChange = { onToggle() })
            .padding(16.dp)
            .semantics(mergeDescendants = true) {}
            .testTag("claim.trip.${trip.id}"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Dropped at large font scales. The fixed 44dp width keeps the text aligned across cards
        // that show the icon.
        if (showsIcon) {
            TripTypeIcon(trip.vertical, 26.dp, Modifier.width(44.dp))
        }

        // The weight gives the text column all the width left over, which keeps the checkbox
        // pinned to the end of the row.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
            Text(ClaimBookings.title(trip, strings), style = TextStyle(color = BkColor.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold))
            // The date line is left out when ClaimBookings.dateLine returns null for the trip.
            ClaimBookings.dateLine(trip, strings.language)?.let {
                Text(it, style = TextStyle(color = BkColor.muted, fontSize = 15.sp))
            }
            // A long ref is cut to one line with an ellipsis, so it cannot push the card taller.
            Text(trip.ref, style = TextStyle(color = BkColor.muted, fontSize = 14.sp), maxLines = 1, overflow = TextOverflow.Ellipsis)

            // A trip with no pill shows no status badge. Whether the badge is outlined is decided
            // separately by TripStatusStyle.outlined.
            pill?.let {
                BkStatusPill(
                    text = it.text,
                    modifier = Modifier.padding(top = 4.dp),
                    tone = it.tone,
                    icon = it.icon.vector,
                    outlined = TripStatusStyle.outlined(trip),
                    fontSize = 12.sp,
                )
            }
        }

        Spacer(Modifier.width(4.dp))

        // Purely visual: it has no click handling, because input and state announcements come from
        // the card's toggleable.
        CustomerCheckbox(checked = isOn)
    }
}

/**
 * A drawn checkbox: filled ink with a white check when on, an outlined card-coloured box when off.
 */
@Composable
private fun CustomerCheckbox(checked: Boolean) {
    val shape = RoundedCornerShape(7.dp)
    // When checked, the fill and the border share the ink colour, so the box reads as one solid
    // square.
    val fill = if (checked) BkColor.ink else BkColor.card
    val stroke = if (checked) BkColor.ink else BkColor.line2
    Box(
        Modifier
            .size(30.dp)
            .background(fill, shape)
            .border(1.5.dp, stroke, shape),
        contentAlignment = Alignment.Center,
    ) {
        // The check mark is drawn only when checked. An unchecked box is just the outlined square.
        if (checked) {
            Icon(Icons.Outlined.Check, contentDescription = null, modifier = Modifier.size(20.dp), tint = Color.White)
        }
    }
}
