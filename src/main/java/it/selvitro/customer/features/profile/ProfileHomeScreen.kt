/*
 * Renders the customer profile tab as a scrolling column: a brand header, an identity card, an
 * optional next-trip card, grouped link rows, a sign-out button and a version line, with an opaque
 * strip over the status bar. ProfileHomeScreen reads the app graph from LocalAppGraph, loads the
 * profile once per signed-in user in a LaunchedEffect, and passes plain values and callbacks to
 * the private composables below. Language, help and privacy navigation goes out through the three
 * callbacks, while the next-trip card switches the router tab directly. Sign-out takes two steps:
 * the button opens a confirmation dialog, and confirming runs graph.signOut in a coroutine while
 * the button shows a spinner.
 */
package it.selvitro.customer.features.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.windowInsetsTopHeight
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.automirrored.filled.HelpOutline
import androidx.compose.material.icons.filled.BusinessCenter
import androidx.compose.material.icons.filled.Language
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor
import it.selvitro.customer.R
import it.selvitro.customer.api.TripSummary
import it.selvitro.customer.app.AppLanguage
import it.selvitro.customer.app.CustomerConfig
import it.selvitro.customer.app.LocalAppGraph
import it.selvitro.customer.app.Tab
import it.selvitro.customer.design.BkCustomer
import it.selvitro.customer.design.BrandLayout
import it.selvitro.customer.design.BkCustomerBrand
import it.selvitro.customer.design.BkCustomerCard
import it.selvitro.customer.design.BkRowChevron
import it.selvitro.customer.design.BkSeparator
import it.selvitro.customer.design.FitText
import it.selvitro.customer.design.fixedSp
import it.selvitro.customer.design.rememberStrings
import it.selvitro.customer.features.trips.TripCardText
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

@Composable
fun ProfileHomeScreen(
    onLanguage: () -> Unit,
    onHelp: () -> Unit,
    onPrivacy: () -> Unit,
) {
    val graph = LocalAppGraph.current
    val account = graph.account
    val authAccount = graph.session.account
    val scope = rememberCoroutineScope()
    // showDialog is saveable, so an open confirmation survives configuration changes. signingOut
    // uses plain remember, so it is back to false whenever the screen is recreated. It is set only
    // by the confirm button and cleared in that coroutine's finally block.
    var showDialog by rememberSaveable { mutableStateOf(false) }
    var signingOut by remember { mutableStateOf(false) }
    val userId = authAccount?.userId

    // Fetch the profile when a user is signed in and none is loaded yet;
    // the result is kept only if it still belongs to the signed-in user.
    LaunchedEffect(userId) {
        // The effect is keyed on userId, so a change of user cancels any running fetch and starts
        // a new one. A null id (signed out) or an already loaded profile ends the effect at once,
        // with no request.
        if (userId == null || graph.account.profile != null) return@LaunchedEffect
        val fetchedProfile = try {
            graph.accountApi.profile()
        } catch (error: CancellationException) {
            // Cancellation is rethrown so that leaving the screen, or a new userId, stops the
            // effect instead of being swallowed by the catch-all below.
            throw error
        } catch (_: Exception) {
            // Failures leave the screen as it is.
            return@LaunchedEffect
        }
        // Both checks are needed because the request suspends. If the user signed out or switched
        // accounts while it ran, the session id no longer equals userId. A response carrying a
        // different id is also dropped. Example: the fetch starts for user A, the session becomes
        // null before the reply, and the profile is not stored.
        if (graph.session.account?.userId == userId && fetchedProfile.id == userId) {
            graph.account.profile = fetchedProfile
        }
    }

    // The Box layers the scrolling content underneath the status-bar cover, which is drawn last.
    Box(
        Modifier
            .fillMaxSize()
            .background(BkColor.screen)
            .testTag("screen.profile"),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(bottom = BkCustomer.Spacing.xl),
            verticalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.l),
        ) {
            // Header sits inside the scrolled column, so it scrolls away with the content; it pads
            // itself for the status bar.
            Header()

            Column(
                Modifier.padding(horizontal = BkCustomer.Spacing.page),
                verticalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.l),
            ) {
                // The card is always shown. It is built from the loaded profile, which may still
                // be null, together with the auth account.
                IdentityCard(ProfileIdentity.of(account.profile, authAccount))

                // Only the first upcoming trip is shown, and only once trips are loaded. Tapping
                // it sets the router tab to TRIPS instead of calling a callback.
                account.trips?.upcoming?.firstOrNull()?.let { trip ->
                    NextTripCard(trip = trip, onClick = { graph.router.tab = Tab.TRIPS })
                }

                // Sections follow the declaration order of Group.entries. visibleRows() is
                // filtered once per group, and a group with no visible rows produces no section.
                for (group in ProfileRow.Group.entries) {
                    val rows = visibleRows().filter { it.group == group }
                    if (rows.isEmpty()) continue
                    Section(group, rows,
                        graph.appState.locale, onLanguage, onHelp, onPrivacy)
                }

                // The button only opens the dialog; signOut itself starts from the dialog's
                // confirm action.
                SignOutButton(signingOut) { showDialog = true }

                // The version and build are joined as "appVersion (appBuild)" and inserted into
                // the account_version string.
                Text(
                    stringResource(
                        R.string.account_version,
                        "${CustomerConfig.appVersion} (${CustomerConfig.appBuild})",
                    ),
                    modifier = Modifier.fillMaxWidth(),
                    style = TextStyle(
                        color = BkColor.muted,
                        fontSize = 13.sp,
                        textAlign = TextAlign.Center,
                    ),
                )
            }
        }

        // Opaque cover over the status bar inset so scrolled content
        // does not show through the top inset.
        Box(
            Modifier
                .fillMaxWidth()
                .windowInsetsTopHeight(WindowInsets.statusBars)
                .background(BkColor.screen),
        )
    }

    if (showDialog) {
        // Confirming closes the dialog and sets signingOut before launching, so the button is
        // disabled and shows the spinner in the same frame. The coroutine runs in the
        // composition's scope, which is cancelled if the screen leaves composition.
        AlertDialog(
            onDismissRequest = { showDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showDialog = false
                        signingOut = true
                        scope.launch {
                            try {
                                graph.signOut()
                            } finally {
                                // This runs whether signOut returns, throws or is cancelled, so
                                // the button is re-enabled after every attempt.
                                signingOut = false
                            }
                        }
                    },
                    modifier = Modifier.testTag("profile.sign-out.confirm"),
                ) {
                    Text(stringResource(R.string.account_sign_out))
                }
            },
            dismissButton = {
                TextButton(
                    onClick = { showDialog = false },
                    modifier = Modifier.testTag("profile.sign-out.cancel"),
                ) {
                    // This uses the platform's built-in cancel string, not an app resource.
                    Text(stringResource(android.R.string.cancel))
                }
            },
            title = { Text(stringResource(R.string.account_sign_out)) },
            text = { Text(stringResource(R.string.account_sign_out_message)) },
            containerColor = BkColor.card,
        )
    }
}

/**
 * Draws the brand mark and the large account title, which is marked as an accessibility heading.
 * The status-bar inset padding is applied before the horizontal and top padding, so the content
 * starts below the bar.
 */
@Composable
private fun Header() {
    Column(
        Modifier
            .fillMaxWidth()
            .windowInsetsPadding(WindowInsets.statusBars)
            .padding(horizontal = BkCustomer.Spacing.page)
            .padding(top = BkCustomer.Spacing.s),
        verticalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.m),
    ) {
        BkCustomerBrand(layout = BrandLayout.Horizontal, size = 36.dp, fontSize = 15.sp)
        FitText(
            AnnotatedString(stringResource(R.string.account_title)),
            style = TextStyle(color = BkColor.ink, fontSize = 34.sp, fontWeight = FontWeight.Bold),
            maxLines = 2,
            minScale = 0.85f,
            modifier = Modifier.semantics { heading() },
        )
    }
}

/**
 * Merges the card into one accessibility node, so the name and email are read together. The avatar
 * circle clears its own semantics, so the initials are not announced separately.
 */
@Composable
private fun IdentityCard(identity: ProfileIdentity.Shown) {
    BkCustomerCard(
        padding = 16.dp,
        modifier = Modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = true) {}
            .testTag("profile.identity"),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.l)) {
            Box(
                Modifier
                    .size(76.dp)
                    .background(BkColor.ink, CircleShape)
                    .clearAndSetSemantics { },
                contentAlignment = Alignment.Center,
            ) {
                FitText(
                    AnnotatedString(identity.initials),
                    style = TextStyle(color = Color.White, fontSize = fixedSp(30f), fontWeight = FontWeight.Bold),
                    minScale = 0.6f,
                    maxLines = 1,
                    modifier = Modifier.padding(horizontal = 6.dp),
                )
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                FitText(
                    AnnotatedString(identity.title),
                    style = TextStyle(color = BkColor.ink, fontSize = 22.sp, fontWeight = FontWeight.Bold),
                    maxLines = 2,
                    minScale = 0.8f,
                )
                // The email line appears only when the identity has one; it wraps to two lines and
                // then ellipsizes.
                identity.email?.let {
                    Text(
                        it,
                        style = TextStyle(color = BkColor.muted, fontSize = 15.sp),
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}

/**
 * The whole card acts as one button: clickable comes before the merging semantics. The icon circle
 * clears its semantics, so only the caption, title and reference are read.
 */
@Composable
private fun NextTripCard(trip: TripSummary, onClick: () -> Unit) {
    val s = rememberStrings()
    BkCustomerCard(
        padding = 16.dp,
        modifier = Modifier
            .fillMaxWidth()
            .clickable(role = Role.Button, onClick = onClick)
            .semantics(mergeDescendants = true) {}
            .testTag("profile.next-trip"),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.m)) {
            // The circle keeps glow's colour at 40% of its own alpha; for example, an alpha of 0.5
            // becomes 0.2.
            Box(
                Modifier
                    .size(54.dp)
                    .background(BkColor.glow.copy(alpha = BkColor.glow.alpha * 0.4f), CircleShape)
                    .clearAndSetSemantics { },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Filled.BusinessCenter,
                    contentDescription = null,
                    tint = BkColor.azure,
                    modifier = Modifier.size(28.dp),
                )
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(
                    ProfileNextTrip.caption(trip, s),
                    style = TextStyle(color = BkColor.muted, fontSize = 15.sp),
                )
                // NextTripTitle chooses the font size by measuring the title text.
                NextTripTitle(TripCardText.title(trip, s))
                Text(
                    trip.ref,
                    style = TextStyle(color = BkColor.muted, fontSize = 14.sp),
                )
            }
            BkRowChevron()
        }
    }
}

/** Shows the title on one line at 19sp or 17sp if it fits, else on up to three lines at 19sp. */
@Composable
private fun NextTripTitle(title: String) {
    // constraints.maxWidth is in pixels, the same unit as the measured width, so the comparison
    // below needs no conversion.
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        val measurer = rememberTextMeasurer()
        fun style(font: Int) = TextStyle(
            color = BkColor.ink,
            fontSize = font.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // Measuring with softWrap off and a single line gives the title's full natural width, not
        // a wrapped width.
        fun fitsOneLine(font: Int) = measurer.measure(
            AnnotatedString(title),
            style(font),
            softWrap = false,
            maxLines = 1,
        ).size.width <= constraints.maxWidth
        // Branches are tried in order, and 17sp is measured only when 19sp fails. Example: with
        // 300px available, a title measuring 320px at 19sp and 287px at 17sp is drawn on one line
        // at 17sp. One measuring 340px and 305px falls through to the three-line case at 19sp.
        when {
            fitsOneLine(19) -> Text(
                title,
                maxLines = 1,
                style = style(19),
            )

            fitsOneLine(17) -> Text(
                title,
                maxLines = 1,
                style = style(17),
            )

            else -> Text(
                title,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
                style = style(19),
            )
        }
    }
}

/**
 * Draws an optional group heading above one card that holds the group's rows, with separators
 * between them.
 */
@Composable
private fun Section(
    group: ProfileRow.Group,
    rows: List<ProfileRow>,
    locale: String,
    onLanguage: () -> Unit,
    onHelp: () -> Unit,
    onPrivacy: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.s)) {
        // When a title exists, it is marked as a heading for screen readers and inset 6dp from the
        // start.
        groupTitle(group)?.let {
            Text(
                stringResource(it),
                style = TextStyle(color = BkColor.ink, fontSize = 17.sp, fontWeight = FontWeight.Bold),
                modifier = Modifier.padding(start = 6.dp).semantics { heading() },
            )
        }
        BkCustomerCard(
            padding = 0.dp,
            modifier = Modifier.fillMaxWidth(),
        ) {
            rows.forEachIndexed { index, row ->
                val last = index == rows.lastIndex
                // The when covers every ProfileRow value, so a new row value must be handled here
                // before the code compiles.
                when (row) {
                    ProfileRow.COMPANIONS -> Unit
                    ProfileRow.PAYMENT_METHODS -> Unit
                    ProfileRow.NOTIFICATIONS -> Unit
                    ProfileRow.RECEIPTS -> Unit
                    ProfileRow.BUSINESS_MODE -> Unit
                    ProfileRow.JOIN_INVITE -> Unit
                    // The language row shows AppLanguage.nativeName of the current locale as its
                    // trailing value; the help and privacy rows pass no value.
                    ProfileRow.LANGUAGE -> RowLink(
                        row, stringResource(R.string.profile_language),
                        AppLanguage.nativeName(locale), onLanguage, icon = { RowIcon(Icons.Filled.Language) },
                    )
                    ProfileRow.HELP -> RowLink(
                        row, stringResource(R.string.profile_help), null, onHelp,
                        icon = { RowIcon(Icons.AutoMirrored.Filled.HelpOutline) },
                    )
                    ProfileRow.PRIVACY -> RowLink(
                        row, stringResource(R.string.profile_privacy_legal), null, onPrivacy,
                        icon = { RowIcon(Icons.AutoMirrored.Filled.ArrowForward) },
                    )
                }
                // Comparing against lastIndex puts separators only between rows, never after the
                // final one.
                if (!last) BkSeparator()
            }
        }
    }
}

/** Section heading for a group; null for the Business group, which has no heading. */
private fun groupTitle(group: ProfileRow.Group): Int? = when (group) {
    ProfileRow.Group.ACCOUNT -> R.string.account_group_account
    ProfileRow.Group.SUPPORT -> R.string.account_group_support
    ProfileRow.Group.BUSINESS -> null
}

/**
 * clickable precedes the padding, so the padded area is part of the tap target. The 54dp minimum
 * height keeps short rows tall, and the test tag is built from row.tag.
 */
@Composable
private fun RowLink(
    row: ProfileRow,
    title: String,
    value: String?,
    onClick: () -> Unit,
    icon: @Composable () -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 54.dp)
            .clickable(role = Role.Button, onClick = onClick)
            .semantics(mergeDescendants = true) {}
            .testTag("profile.row.${row.tag}")
            .padding(horizontal = BkCustomer.Spacing.l, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.m),
    ) {
        // The fixed 30dp icon slot keeps titles starting at the same x position in every row,
        // whatever the icon's width.
        Box(Modifier.width(30.dp), contentAlignment = Alignment.Center) { icon() }
        FitText(
            AnnotatedString(title),
            style = TextStyle(
                color = BkColor.ink,
                fontWeight = FontWeight.Medium,
                fontSize = 17.sp,
            ),
            modifier = Modifier.weight(1f),
            maxLines = 2,
            minScale = 0.85f,
        )
        // The trailing muted value is drawn only when the caller passes one.
        if (value != null) {
            Text(
                value,
                style = TextStyle(color = BkColor.muted, fontSize = 16.sp),
            )
        }
        BkRowChevron()
    }
}

/**
 * Row icons are decorative, with a null content description, because the merged row already reads
 * its title.
 */
@Composable
private fun RowIcon(icon: ImageVector) {
    Icon(icon, contentDescription = null, tint = BkColor.ink, modifier = Modifier.size(22.dp))
}

/**
 * Disabled while signingOut, so repeated taps cannot start another sign-out. clearAndSetSemantics
 * replaces the children's semantics with the label and a button role, so screen readers announce
 * the same label whether the text or the spinner is showing.
 */
@Composable
private fun SignOutButton(signingOut: Boolean, onClick: () -> Unit) {
    val label = stringResource(R.string.account_sign_out)
    Box(
        Modifier
            .fillMaxWidth()
            .padding(top = BkCustomer.Spacing.s)
            .heightIn(min = BkCustomer.Size.minTouch)
            .testTag("profile.sign-out")
            .clickable(enabled = !signingOut, role = Role.Button, onClick = onClick)
            .clearAndSetSemantics {
                contentDescription = label
                role = Role.Button
            },
        contentAlignment = Alignment.Center,
    ) {
        // While sign-out runs, a small spinner in the same danger colour replaces the label.
        if (signingOut) {
            CircularProgressIndicator(Modifier.size(22.dp), color = BkCustomer.Colors.dangerInk, strokeWidth = 2.dp)
        } else {
            Text(
                label,
                style = TextStyle(
                    color = BkCustomer.Colors.dangerInk,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                ),
            )
        }
    }
}
