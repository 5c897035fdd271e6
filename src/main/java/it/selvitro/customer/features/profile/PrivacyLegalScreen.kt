/*
 * Renders the Privacy & legal profile screen: a consents card with an analytics toggle, a card of
 * legal document links, a card for wiping locally stored data, and a company footer line. The
 * screen reads the app graph from LocalAppGraph and uses its prefs, departure store and remote
 * content. Taps on legal rows go out through onLegal, and the sign-in pill opens a sheet. Clearing
 * data removes several stored entries and then raises a confirmation dialog. Small private helpers
 * (CardColumn, ToggleRow, LegalRow, RowTexts, Tile) give every card the same look.
 */
package it.selvitro.customer.features.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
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
import it.selvitro.core.design.BkRadius
import it.selvitro.customer.R
import it.selvitro.customer.app.LocalAppGraph
import it.selvitro.customer.design.BkCustomer
import it.selvitro.customer.design.BkIconButton
import it.selvitro.customer.design.BkCustomerCard
import it.selvitro.customer.design.BkRowChevron
import it.selvitro.customer.design.BkSeparator
import it.selvitro.customer.design.BkSignInPill
import it.selvitro.customer.design.BkSubScreenBar
import it.selvitro.customer.design.IconButtonLook
import it.selvitro.customer.features.auth.SignInContext
import it.selvitro.customer.features.auth.SignInEntry
import it.selvitro.customer.features.booking.BookingIntentStore
import it.selvitro.customer.format.DateLabels

/** Profile → Privacy & legal — consents (analytics), legal documents, and locally stored data. */
@Composable
fun PrivacyLegalScreen(onBack: () -> Unit, onLegal: (doc: String, anchor: String?) -> Unit) {
    val ctx = LocalAppGraph.current
    val content = ctx.appState.content
    // Both flags use rememberSaveable, so an open sign-in sheet or a pending "data cleared" dialog
    // survives configuration changes such as rotation.
    var signInOpen by rememberSaveable { mutableStateOf(false) }
    var cleared by rememberSaveable { mutableStateOf(false) }

    Column(Modifier.fillMaxSize().background(BkColor.screen).testTag("screen.privacy")) {
        BkSubScreenBar(
            stringResource(R.string.profile_privacy_legal), onBack,
            trailing = { BkSignInPill(onClick = { signInOpen = true }) },
        )

        Column(
            Modifier.fillMaxSize()
                .verticalScroll(rememberScrollState())
                .windowInsetsPadding(WindowInsets.navigationBars)
                .padding(horizontal = BkCustomer.Spacing.page)
                .padding(top = BkCustomer.Spacing.l, bottom = BkCustomer.Spacing.xl),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            ConsentsCard()
            LegalCard(
                transferSubtitle = content?.legal?.transferTermsVersion?.let {
                    stringResource(R.string.privacy_updated, DateLabels.isoDate(it, ctx.appState.locale))
                },
                onLegal = onLegal,
            )
            // Everything is removed first and cleared is set last, so the dialog appears only
            // after the stored search history, booking intent and departure are gone.
            YourDataCard(onClear = {
                ctx.prefs.remove("search.recent")
                // Also clears the stored booking intent and the persisted departure.
                BookingIntentStore(ctx.prefs).clear()
                ctx.departure.clear()
                cleared = true
            })
            // Passes null as the email when content or its support section is absent, and leaves
            // that case to companyLine.
            Text(
                PrivacyCopy.companyLine(content?.support?.email),
                Modifier.fillMaxWidth(),
                style = TextStyle(BkColor.muted, 13.sp, textAlign = TextAlign.Center),
            )
        }
    }

    // Always composed and driven by the open flag rather than added conditionally, so the sheet
    // itself decides what to show when closed. Dismissing it resets the flag.
    SignInEntry(
        visible = signInOpen,
        context = SignInContext.Sheet,
        onDismiss = { signInOpen = false },
    )

    // Dismissing outside the dialog and pressing OK both reset cleared, so the dialog stays shown
    // across recompositions until the user acts.
    if (cleared) {
        AlertDialog(
            onDismissRequest = { cleared = false },
            confirmButton = { TextButton(onClick = { cleared = false }) { Text(stringResource(R.string.ok)) } },
            title = { Text(stringResource(R.string.privacy_data_cleared)) },
            text = { Text(stringResource(R.string.privacy_data_cleared_body)) },
            containerColor = BkColor.card,
        )
    }
}

@Composable
private fun ConsentsCard() {
    // Persisted under the "consent.analytics" pref key.
    val prefs = LocalAppGraph.current.prefs
    // Uses plain remember, so the pref is read once when this card enters composition and then
    // kept as local state. Because every change is also written to the pref, coming back to the
    // screen reads the latest value.
    var analytics by remember { mutableStateOf(prefs.getBoolean("consent.analytics")) }
    CardColumn(title = stringResource(R.string.privacy_consents)) {
        // onChange updates the on-screen state and the stored pref together, so they stay in step
        // without reading the pref again.
        ToggleRow(
            title = stringResource(R.string.privacy_analytics),
            subtitle = null,
            checked = analytics,
            enabled = true,
            tag = "privacy.analytics",
            onChange = { v ->
                analytics = v
                prefs.putBoolean("consent.analytics", v)
            },
            icon = { FaChartBar(modifier = Modifier.size(15.dp), tint = BkColor.azure) },
        )
        BkSeparator()
        // Marketing consent is shown disabled and can't be changed here.
        ToggleRow(
            title = stringResource(R.string.privacy_marketing),
            subtitle = stringResource(R.string.privacy_after_sign_in),
            checked = false,
            enabled = false,
            tag = "privacy.marketing",
            onChange = {},
            icon = { FaBell(modifier = Modifier.size(15.dp), tint = BkColor.azure) },
        )
    }
}

@Composable
private fun ToggleRow(
    title: String,
    subtitle: String?,
    checked: Boolean,
    enabled: Boolean,
    tag: String,
    onChange: (Boolean) -> Unit,
    icon: @Composable () -> Unit,
) {
    // The whole row is the toggle target with Role.Switch, which gives a large touch area and one
    // accessibility node. When enabled is false, as for the marketing row, taps are ignored.
    Row(
        Modifier.fillMaxWidth().heightIn(min = BkCustomer.Size.minTouch)
            .toggleable(value = checked, enabled = enabled, role = Role.Switch, onValueChange = onChange)
            .testTag(tag),
        horizontalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.m),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Tile(icon)
        RowTexts(title, subtitle, Modifier.weight(1f))
        // onCheckedChange is null, so the Switch only shows state and takes no clicks itself. All
        // input goes through the row's toggleable, which avoids two competing click targets.
        Switch(
            checked = checked,
            onCheckedChange = null,
            enabled = enabled,
            colors = SwitchDefaults.colors(
                checkedThumbColor = BkColor.card,
                checkedTrackColor = BkColor.azure,
                uncheckedThumbColor = BkColor.card,
                uncheckedTrackColor = BkColor.line,
                uncheckedBorderColor = BkColor.line,
                disabledUncheckedThumbColor = BkColor.card,
                disabledUncheckedTrackColor = BkColor.line,
                disabledUncheckedBorderColor = BkColor.line,
            ),
        )
    }
}

@Composable
private fun LegalCard(transferSubtitle: String?, onLegal: (doc: String, anchor: String?) -> Unit) {
    // Each row passes a fixed doc id such as "terms" or "cookies". That id is forwarded to onLegal
    // and also forms the row's test tag.
    CardColumn(title = stringResource(R.string.privacy_legal)) {
        LegalRow("terms", stringResource(R.string.privacy_terms), null, onLegal) {
            FaFileLines(modifier = Modifier.size(15.dp), tint = BkColor.azure)
        }
        BkSeparator()
        // Shows the transfer terms' version date when known.
        LegalRow(
            "transfer-terms", stringResource(R.string.privacy_transfer_terms), transferSubtitle, onLegal,
        ) {
            FaBus(modifier = Modifier.size(15.dp), tint = BkColor.azure)
        }
        BkSeparator()
        LegalRow("privacy", stringResource(R.string.privacy_privacy_policy), null, onLegal) {
            FaShieldHalved(modifier = Modifier.size(15.dp), tint = BkColor.azure)
        }
        BkSeparator()
        LegalRow("cookies", stringResource(R.string.privacy_cookie_policy), null, onLegal) {
            FaCubes(modifier = Modifier.size(15.dp), tint = BkColor.azure)
        }
    }
}

@Composable
private fun LegalRow(
    doc: String,
    title: String,
    subtitle: String?,
    onLegal: (doc: String, anchor: String?) -> Unit,
    icon: @Composable () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().heightIn(min = BkCustomer.Size.minTouch)
            // Merged into a single button for accessibility services.
            .clickable(role = Role.Button) { onLegal(doc, null) }
            .semantics(mergeDescendants = true) { }
            .testTag("legal.row.$doc"),
        horizontalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.m),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Tile(icon)
        RowTexts(title, subtitle, Modifier.weight(1f))
        BkRowChevron()
    }
}

@Composable
private fun YourDataCard(onClear: () -> Unit) {
    // The card does no clearing itself. onClear is handed straight to the button, so the caller
    // decides what gets wiped.
    CardColumn(title = stringResource(R.string.privacy_your_data)) {
        Text(
            stringResource(R.string.privacy_your_data_body),
            style = TextStyle(BkColor.muted, 13.sp, lineHeight = 18.sp),
        )
        // The icon-only button takes its accessible label from description, since it has no
        // visible text.
        BkIconButton(
            leading = { FaTrash(modifier = Modifier.size(12.dp), tint = BkColor.azure) },
            contentDescription = stringResource(R.string.privacy_clear_data),
            look = IconButtonLook.Outline(tint = BkColor.azure, border = BkColor.azure),
            radius = BkRadius.buttonSmall,
            onClick = onClear,
            modifier = Modifier.testTag("privacy.clear"),
        )
    }
}

@Composable
private fun CardColumn(title: String, content: @Composable ColumnScope.() -> Unit) {
    // The shared card wrapper used by all three cards, with 10dp between the title and each child.
    BkCustomerCard(Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Marking the title as a heading lets screen-reader users jump between the three
            // cards.
            Text(title, Modifier.semantics { heading() }, style = TextStyle(BkColor.ink, 20.sp, FontWeight.Bold))
            content()
        }
    }
}

@Composable
private fun RowTexts(title: String, subtitle: String?, modifier: Modifier) {
    // The caller passes Modifier.weight(1f), so this column takes the free width and pushes the
    // switch or chevron to the row's end.
    Column(modifier, verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(title, style = TextStyle(BkColor.ink, 18.sp, FontWeight.SemiBold))
        // When subtitle is null no second Text is added at all, so the row is only as tall as the
        // title (or the minimum touch height).
        subtitle?.let { Text(it, style = TextStyle(BkColor.muted, 14.sp)) }
    }
}

@Composable
private fun Tile(content: @Composable () -> Unit) {
    val shape = RoundedCornerShape(10.dp)
    // clearAndSetSemantics with an empty block drops the icon's semantics, so screen readers
    // announce the row's text rather than the decorative icon.
    Box(
        Modifier.size(38.dp).background(BkColor.screen, shape).border(1.dp, BkColor.line, shape)
            .clearAndSetSemantics { },
        contentAlignment = Alignment.Center,
    ) { content() }
}
