/*
 * Builds the profile screen for a signed-out user: a centered header, a sign-in card, a card of
 * settings rows and a version line, all inside one vertically scrolling column. Two saveable
 * flags, signingIn and findByRef, are set by the sign-in card's callbacks. The sheets composed
 * after the column read those flags and clear them through their onDismiss callbacks. The
 * language, help and privacy rows pass control straight to the caller's lambdas. The rate row
 * opens the store link itself and is composed only when the app config marks the Android app as
 * listed.
 */
package it.selvitro.customer.features.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.HelpOutline
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor
import it.selvitro.customer.R
import it.selvitro.customer.app.AppLanguage
import it.selvitro.customer.app.CustomerConfig
import it.selvitro.customer.app.ExternalLinks
import it.selvitro.customer.app.LocalAppGraph
import it.selvitro.customer.app.rememberLinkOpener
import it.selvitro.customer.design.BkCustomer
import it.selvitro.customer.design.BkCustomerCard
import it.selvitro.customer.design.BkHeader
import it.selvitro.customer.design.BkIconButton
import it.selvitro.customer.design.BkRowChevron
import it.selvitro.customer.design.BkSeparator
import it.selvitro.customer.design.HeaderStyle
import it.selvitro.customer.design.IconButtonLook
import it.selvitro.customer.design.fixedSp
import it.selvitro.customer.features.auth.SignInContext
import it.selvitro.customer.features.auth.SignInEntry
import it.selvitro.customer.features.lookup.FindBookingSheet

/**
 * Profile for a signed-out user: a sign-in card, then a settings-row list —
 * Language, Currency (display only), Help and Privacy. "Rate" is shown only when
 * the app is listed.
 */
@Composable
fun ProfileSignedOutScreen(
    onLanguage: () -> Unit,
    onHelp: () -> Unit,
    onPrivacy: () -> Unit,
) {
    // The config reached through this state may be null, so every read below goes through safe
    // calls.
    val app = LocalAppGraph.current.appState
    val links = rememberLinkOpener()
    // rememberSaveable keeps an open sheet open across activity recreation such as rotation, where
    // plain remember would reset it to closed.
    var signingIn by rememberSaveable { mutableStateOf(false) }
    var findByRef by rememberSaveable { mutableStateOf(false) }
    // Comparing with true turns a null config, a null android section or a null listed value into
    // false, so the rate row stays hidden until the config explicitly lists the app.
    val listed = app.config?.android?.listed == true

    // The scroll lets the rows and version text stay reachable on short screens or at large font
    // scales.
    Column(
        Modifier
            .fillMaxSize()
            .background(BkColor.screen)
            .verticalScroll(rememberScrollState())
            .testTag("screen.profile"),
    ) {
        BkHeader(stringResource(R.string.tab_profile), style = HeaderStyle.Centered)
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = BkCustomer.Spacing.page)
                .padding(top = BkCustomer.Spacing.l, bottom = BkCustomer.Spacing.xl),
            verticalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.l),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The card only flips flags; the sheets themselves are composed at the end of this
            // function.
            SignInCard(onSignIn = { signingIn = true }, onFindByRef = { findByRef = true })

            // Settings rows, each routing directly.
            BkCustomerCard(Modifier.fillMaxWidth(), padding = 0.dp) {
                // The value column shows the current locale's native language name, so the row
                // reflects the active language.
                SettingRow(
                    stringResource(R.string.profile_language),
                    AppLanguage.nativeName(app.locale),
                    "profile.row.language", onLanguage,
                    icon = { RowIcon(Icons.Filled.Public) },
                )
                BkSeparator()
                // Passing onTap as null leaves the row without a clickable modifier, so the
                // currency row is display-only and always reads the fixed text EUR.
                SettingRow(
                    stringResource(R.string.profile_currency), "EUR",
                    "profile.row.currency", onTap = null,
                    icon = { EuroGlyph() },
                )
                BkSeparator()
                SettingRow(
                    stringResource(R.string.profile_help), null,
                    "profile.row.help", onHelp,
                    icon = { RowIcon(Icons.AutoMirrored.Filled.HelpOutline) },
                )
                BkSeparator()
                SettingRow(
                    stringResource(R.string.profile_privacy_legal), null,
                    "profile.row.privacy", onPrivacy,
                    icon = { RowIcon(Icons.Filled.Description) },
                )
                // The separator sits inside the condition, so no trailing divider is drawn when
                // the rate row is hidden.
                if (listed) {
                    BkSeparator()
                    // The possibly-null store URL from the config goes through
                    // ExternalLinks.storeUrl before it is handed to the link opener.
                    SettingRow(
                        stringResource(R.string.profile_rate), null,
                        "profile.row.rate",
                        onTap = { links.playStore(ExternalLinks.storeUrl(app.config?.android?.storeUrl)) },
                        icon = { RowIcon(Icons.Filled.Star) },
                    )
                }
            }

            // The version argument is formatted as "<appVersion> (<appBuild>)" and inserted into
            // the localized template.
            Text(
                stringResource(R.string.profile_version, "${CustomerConfig.appVersion} (${CustomerConfig.appBuild})"),
                style = TextStyle(color = BkColor.muted, fontSize = 13.sp, textAlign = TextAlign.Center),
            )
        }
    }

    // These sheets sit outside the scrolling column, so they are not part of the scroll content.
    // Resetting each flag on dismiss lets the same control open its sheet again.
    SignInEntry(signingIn, SignInContext.Sheet, onDismiss = { signingIn = false })
    FindBookingSheet(findByRef, onDismiss = { findByRef = false })
}

/**
 * Stateless card holding a decorative avatar, a title, body text, a primary sign-in button and a
 * find-booking link. It only reports taps through the two callbacks.
 */
@Composable
private fun SignInCard(onSignIn: () -> Unit, onFindByRef: () -> Unit) {
    BkCustomerCard(Modifier.fillMaxWidth(), padding = 20.dp) {
        Column(
            verticalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.l),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.l),
            ) {
                // The avatar's semantics are cleared and the icon has no content description, so
                // screen readers skip this decorative element entirely.
                Box(
                    Modifier.size(76.dp).background(BkColor.faint.copy(alpha = 0.3f), CircleShape)
                        .clearAndSetSemantics { },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Filled.Person, null, Modifier.size(44.dp), tint = BkColor.faint)
                }
                // weight(1f) gives the text column whatever width is left after the 76dp avatar
                // and the row spacing, so long translations wrap instead of pushing the avatar off
                // screen.
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Marking the title as a heading lets screen-reader users jump to the card by
                    // heading navigation.
                    Text(
                        stringResource(R.string.profile_signed_out_title),
                        style = TextStyle(color = BkColor.ink, fontSize = 18.sp, fontWeight = FontWeight.Bold),
                        modifier = Modifier.semantics { heading() },
                    )
                    Text(
                        stringResource(R.string.profile_signed_out_body),
                        style = TextStyle(color = BkColor.muted, fontSize = 15.sp),
                    )
                }
            }
            BkIconButton(
                stringResource(R.string.common_sign_in),
                look = IconButtonLook.Primary,
                onClick = onSignIn,
                modifier = Modifier.testTag("profile.signIn"),
            )
            // Wrapping the text-only link in a full-width box with a minimum touch height gives it
            // a touch target of at least that size. Role.Button makes it announce as a button.
            Box(
                Modifier.fillMaxWidth().heightIn(min = BkCustomer.Size.minTouch)
                    .clickable(role = Role.Button, onClick = onFindByRef)
                    .testTag("profile.find-booking"),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    stringResource(R.string.trips_find_by_ref),
                    style = TextStyle(color = BkColor.azure2, fontSize = 16.sp, textAlign = TextAlign.Center),
                )
            }
        }
    }
}

/** A label-left / value-right tappable settings row. One element for accessibility. */
@Composable
private fun SettingRow(
    title: String,
    value: String?,
    tag: String,
    onTap: (() -> Unit)?,
    icon: @Composable () -> Unit,
) {
    // When there is no handler, an empty Modifier is used, so the row neither reacts to taps nor
    // announces a button role.
    val tap = if (onTap != null) Modifier.clickable(role = Role.Button, onClick = onTap) else Modifier
    // Modifier order matters here. The clickable comes before padding, so the ripple and hit area
    // cover the whole row including its padding. mergeDescendants makes the icon, title and value
    // one accessibility node, and the test tag identifies that same node.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 54.dp)
            .then(tap)
            .semantics(mergeDescendants = true) {}
            .testTag(tag)
            .padding(horizontal = BkCustomer.Spacing.l, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.m),
    ) {
        // A fixed 30dp slot keeps every title starting at the same x position whatever the icon's
        // width, whether the 22dp vector icons or the 21dp euro glyph.
        Box(Modifier.width(30.dp), contentAlignment = Alignment.Center) { icon() }
        // The weighted title pushes the value and chevron to the right edge; maxLines = 2 caps
        // wrapping for long localized labels.
        Text(title, style = TextStyle(color = BkColor.ink, fontSize = 17.sp, fontWeight = FontWeight.Medium), maxLines = 2, modifier = Modifier.weight(1f))
        // A null value omits the value text entirely; for example, the help row shows only its
        // title and chevron.
        if (value != null) {
            Text(value, style = TextStyle(color = BkColor.muted, fontSize = 16.sp))
        }
        BkRowChevron()
    }
}

/** Row leading icon, dark ink and uniform size. */
@Composable
private fun RowIcon(vector: ImageVector) {
    // The content description is null because the row's title already labels the merged node.
    Icon(vector, null, Modifier.size(22.dp), tint = BkColor.ink)
}

/** "€" inside a 1.3dp circle outline. */
@Composable
private fun EuroGlyph() {
    // Cleared semantics keep the "€" glyph out of the merged row, so the currency row is read as
    // its title and "EUR" without an extra symbol.
    Box(
        Modifier.size(21.dp).border(1.3.dp, BkColor.ink, CircleShape).clearAndSetSemantics { },
        contentAlignment = Alignment.Center,
    ) { Text("€", style = TextStyle(color = BkColor.ink, fontSize = fixedSp(12f), fontWeight = FontWeight.Medium)) }
}
