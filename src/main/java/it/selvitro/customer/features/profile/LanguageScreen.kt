/*
 * Builds the in-app language picker: a full-screen route wraps a scrollable body where the user
 * picks one supported language or chooses to follow the system language, then confirms with Apply.
 * All pending state lives in one saveable LanguageSelection value, seeded once from the app
 * graph's locale store and the system locale tags. Language rows and the follow-system toggle only
 * replace that value. Nothing reaches the graph until Apply hands over the selection's override.
 * LanguageRow draws each list entry as a radio-style row.
 */
package it.selvitro.customer.features.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkPrimaryButton
import it.selvitro.customer.R
import it.selvitro.customer.app.AppLanguage
import it.selvitro.customer.app.localAppGraph
import it.selvitro.customer.app.systemLanguageTags
import it.selvitro.customer.design.BkCustomer
import it.selvitro.customer.design.BkCustomerCard
import it.selvitro.customer.design.BkSeparator
import it.selvitro.customer.design.BkSubScreenBar
import it.selvitro.customer.design.FlagGlyph
import it.selvitro.customer.design.LocalAppLanguage

/**
 * App language, presented as a full-screen route: a sub-screen bar over [LanguageContent].
 */
@Composable
internal fun LanguageScreen(onBack: () -> Unit) {
    // The screen tag lets UI tests find the route; the background fills the whole screen behind
    // both the bar and the body.
    Column(
        modifier = Modifier.fillMaxSize().background(BkColor.screen).testTag("screen.language"),
    ) {
        BkSubScreenBar(title = stringResource(R.string.profile_language), onBack = onBack)
        // weight(1f) gives the body all height left under the bar, so it scrolls inside that
        // space. Passing onBack as onApplied means Apply also leaves the screen.
        LanguageContent(onApplied = onBack, modifier = Modifier.weight(1f))
    }
}

/**
 * The picker body (languages · follow-system · Apply).
 */
@Composable
internal fun LanguageContent(onApplied: () -> Unit, modifier: Modifier = Modifier) {
    // The graph supplies both the locale store read at start-up and applyLanguage used by Apply;
    // currentLanguage is only used to name the system language.
    val graph = localAppGraph.current
    val currentLanguage = LocalAppLanguage.current
    // The stored tags decide whether the system is followed; the choice is resolved
    // from them, falling back to the system tags.
    val systemTags = remember { systemLanguageTags() }
    // The initializer runs only on first composition. After a configuration change or process
    // restore the Saver rebuilds the selection, so unapplied edits survive and the store is not
    // read again.
    var selection by rememberSaveable(stateSaver = LanguageSelection.saver) {
        // The same stored tag feeds both fields: followsSystem is decided from it, and choice
        // resolves it against the system tags so a row is always highlighted.
        val storedTag = graph.localeStore.get()
        mutableStateOf(
            LanguageSelection(
                followsSystem = AppLanguage.followsSystem(storedTag),
                choice = AppLanguage.resolve(storedTag, systemTags),
            ),
        )
    }
    // Resolving an empty stored list leaves only the system tags to decide, so this is the
    // language the system itself maps to. It is recomputed on every recomposition and is handed to
    // the toggle, not stored here.
    val manualChoice = AppLanguage.resolve(emptyList(), systemTags)

    // verticalScroll comes before the insets and padding, so those paddings sit inside the
    // scrolled content and the last items can scroll clear of the navigation bar.
    Column(
        modifier =
            modifier
                .fillMaxWidth()
                .testTag("language.content")
                .verticalScroll(rememberScrollState())
                .windowInsetsPadding(WindowInsets.navigationBars)
                .padding(horizontal = BkCustomer.Spacing.page)
                .padding(top = BkCustomer.Spacing.l, bottom = BkCustomer.Spacing.xl),
        verticalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.l),
    ) {
        // Language list, dimmed while the system language is followed.
        BkCustomerCard(Modifier.alpha(if (selection.followsSystem) 0.55f else 1f), 0.dp) {
            // Rows stay selectable while the card is dimmed; a tap passes through
            // selection.choosing(code), which produces the next selection.
            AppLanguage.supported.forEachIndexed { i, code ->
                val sel = selection.choice == code
                LanguageRow(code = code, selected = sel) { selection = selection.choosing(code) }
                // Separators go only between rows: with three supported languages, indices 0 and 1
                // get one each and the last row gets none.
                if (i != AppLanguage.supported.lastIndex) BkSeparator()
            }
        }

        // Follow system: the whole row toggles, handing over the choice resolved
        // from the system tags.
        BkCustomerCard {
            // toggleable makes the whole row one switch-role control for accessibility and touch,
            // so the hit area is wider than the Switch itself.
            Row(
                modifier =
                    Modifier
                        .toggleable(
                            value = selection.followsSystem,
                            role = Role.Switch,
                            onValueChange = { next ->
                                selection = selection.withFollowsSystem(next, manualChoice)
                            },
                        ).testTag("language.followSystem"),
                horizontalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.l),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Text(
                        stringResource(R.string.language_follow_system),
                        style = TextStyle(color = BkColor.ink, fontSize = 19.sp, fontWeight = FontWeight.SemiBold),
                    )
                    // The subtitle names the system language using both the system tags and the
                    // language currently shown by the app.
                    Text(
                        stringResource(
                            R.string.language_system_is,
                            LanguageCopy.systemLanguageName(systemTags, currentLanguage),
                        ),
                        style = TextStyle(color = BkColor.muted, fontSize = 15.sp),
                    )
                }
                // The Switch only mirrors selection.followsSystem; its colours use a white thumb
                // in both states, with only the track colour showing on or off.
                Switch(
                    checked = selection.followsSystem,
                    onCheckedChange = null, // single control via toggleable above
                    // Non-null thumb content keeps the thumb full-size in both states.
                    thumbContent = {},
                    colors =
                        SwitchDefaults.colors(
                            checkedThumbColor = Color.White,
                            checkedTrackColor = BkColor.azure,
                            checkedBorderColor = Color.Transparent,
                            uncheckedThumbColor = Color.White,
                            uncheckedTrackColor = BkColor.line2,
                            uncheckedBorderColor = Color.Transparent,
                        ),
                )
            }
        }

        // Note on when the language change takes effect.
        Row(
            modifier = Modifier.padding(horizontal = BkCustomer.Spacing.s),
            horizontalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.m),
            verticalAlignment = Alignment.Top,
        ) {
            // The icon is decorative (null description), so screen readers read only the note text
            // beside it.
            Icon(Icons.Outlined.Info, contentDescription = null, modifier = Modifier.size(20.dp), tint = BkColor.muted)
            Text(
                stringResource(R.string.language_times_note),
                style = TextStyle(color = BkColor.muted, fontSize = 15.sp),
                modifier = Modifier.weight(1f),
            )
        }

        // In a spacedBy column this zero-height spacer still adds a gap on each side, so the space
        // above Apply is two Spacing.l gaps instead of one.
        Spacer(Modifier.height(0.dp))

        // Apply: the override goes through AppGraph.applyLanguage.
        BkPrimaryButton(
            text = stringResource(R.string.common_apply),
            onClick = {
                // Capture the choice before onApplied() leaves this screen.
                val choice = selection.appliedOverride
                onApplied()
                graph.applyLanguage(choice)
            },
            modifier = Modifier.heightIn(min = BkCustomer.Size.minTouch).testTag("language.apply"),
        )
        // Shown under Apply so the restart note is read together with the action it refers to; the
        // tag lets tests check it.
        Text(
            stringResource(R.string.language_restart_note),
            style = TextStyle(color = BkColor.muted, fontSize = 14.sp, textAlign = TextAlign.Center),
            modifier = Modifier.fillMaxWidth().testTag("language.restartNote"),
        )
    }
}

/**
 * One radio-style row per language code: a flag, the native name and a selection disc. The caller
 * owns the selected state and supplies the click.
 */
@Composable
private fun LanguageRow(code: String, selected: Boolean, onClick: () -> Unit) {
    // selectable with Role.RadioButton lets accessibility services treat the rows as one exclusive
    // group. The per-code tag, such as language.row.it, lets tests target a single language.
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = 66.dp)
            .selectable(selected = selected, onClick = onClick, role = Role.RadioButton)
            .testTag("language.row.$code")
            .padding(horizontal = BkCustomer.Spacing.l),
        horizontalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.l),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // FlagGlyph and nativeName both take the raw code, so a code added to
        // AppLanguage.supported must be handled by both.
        FlagGlyph(code)
        Text(
            AppLanguage.nativeName(code), // name in its own language
            modifier = Modifier.weight(1f),
            style = TextStyle(color = BkColor.ink, fontSize = 19.sp, fontWeight = FontWeight.SemiBold),
        )
        // Filled azure disc with a white checkmark, or an empty 1.5dp `line2` ring.
        Box(
            modifier = Modifier.size(26.dp).then(
                if (selected) {
                    // Selected state fills the 26dp box with an azure circle; no border is drawn.
                    Modifier.background(BkColor.azure, CircleShape)
                } else {
                    // Unselected state draws only the outline, so the row shows an empty ring of
                    // the same 26dp size and the layout does not shift.
                    Modifier.border(1.5.dp, BkColor.line2, CircleShape)
                },
            ),
            contentAlignment = Alignment.Center,
        ) {
            // The 16dp check is centered by contentAlignment in the 26dp disc; it has no
            // description because the row's selectable state already reports selection.
            if (selected) Icon(Icons.Filled.Check, contentDescription = null, modifier = Modifier.size(16.dp), tint = Color.White)
        }
    }
}
