/*
 * Renders a blocking minimum-version screen in Compose that tells the user to update and sends
 * them to a store page. UpdateRequiredScreen measures the safe-area height and centres a
 * capped-width column inside a scrollable area. That column stacks the icon tile, title, body,
 * version line, store button and trust note, with Versions, AppIconTile and Footer as leaf
 * composables that take only text or a modifier. The only state is the remembered scroll state and
 * the remembered link opener, and the only action is the button passing storeUrl to that opener.
 */
package it.selvitro.customer.features.system

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkKeyMark
import it.selvitro.customer.R
import it.selvitro.customer.app.CustomerConfig
import it.selvitro.customer.app.rememberLinkOpener
import it.selvitro.customer.design.BkCustomer
import it.selvitro.customer.design.BkIconButton
import it.selvitro.customer.design.IconButtonLook
import it.selvitro.customer.design.fixedSp

/**
 * Update Required — minimum-version gate. Shown when the installed app
 * version is below the required one: a centred block with the app-icon tile,
 * the title, a body line that names the installed version, a small grey
 * version-comparison line, one full-width primary 56dp button that opens the
 * store listing, and a muted shield trust note. No skip / later / dismiss
 * affordance.
 */
@Composable
fun UpdateRequiredScreen(
    storeUrl: String,
    requiredVersion: String,
    installedVersion: String = CustomerConfig.appVersion,
    installedBuild: String = CustomerConfig.appBuild,
) {
    // The store destination is supplied by the caller; the screen itself only
    // opens external links through the app-layer opener.
    val opener = rememberLinkOpener()
    // BoxWithConstraints exposes maxHeight to the inner column. Because the safe-drawing inset
    // padding is applied on this modifier, that height is the area left after system bars and
    // cutouts, not the full window.
    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .background(BkColor.screen)
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .testTag(UI_ROOT),
    ) {
        val maxHeight = maxHeight
        // Scroll as a safety net: a long localized body must still be
        // reachable, never clipped.
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // heightIn(min = maxHeight) makes this column at least one viewport tall, so
            // Arrangement.Center can centre short content while taller content simply grows and
            // the outer scroll takes over. The bottom padding is 48dp larger than the top, so the
            // centred block sits 24dp above the true middle.
            Column(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = maxHeight)
                    .padding(horizontal = BkCustomer.Spacing.xl)
                    .padding(top = BkCustomer.Spacing.xl, bottom = BkCustomer.Spacing.xl + 48.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Because widthIn comes before fillMaxWidth, it caps the fill. The block takes the
                // full padded width on narrow screens and stops at COLUMN_WIDTH on wider ones,
                // where the parent's horizontal alignment centres it.
                Column(
                    Modifier.widthIn(max = COLUMN_WIDTH).fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    AppIconTile()
                    // heading() marks the title as a heading node, so screen-reader users can
                    // reach it by heading navigation.
                    ShrinkToFitText(
                        stringResource(R.string.system_update_title),
                        Modifier.padding(top = 20.dp).semantics { heading() },
                        maxLines = 2,
                        minScale = 0.8f,
                        style = TextStyle(
                            color = BkColor.ink,
                            fontSize = 34.sp,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center,
                            lineHeight = 40.sp,
                        ),
                    )
                    // The body resource receives only installedVersion; the required version
                    // appears only in the version line below.
                    Text(
                        // Body interpolates the installed version.
                        stringResource(R.string.system_update_body, installedVersion),
                        Modifier.padding(top = 10.dp),
                        textAlign = TextAlign.Center,
                        style = TextStyle(color = BkColor.muted, fontSize = 16.5.sp, lineHeight = 22.sp),
                    )
                    // The format arguments go in the order installed version, installed build,
                    // required version, and the string resource's placeholders must follow that
                    // order.
                    Versions(
                        stringResource(R.string.system_update_versions, installedVersion, installedBuild, requiredVersion),
                        Modifier.padding(top = 22.dp),
                    )
                    // A tap hands storeUrl unchanged to the opener's playStore call. The button
                    // has no other action, so this is the screen's only way forward.
                    BkIconButton(
                        text = stringResource(R.string.system_update_cta),
                        look = IconButtonLook.Primary,
                        onClick = { opener.playStore(storeUrl) },
                        modifier = Modifier.padding(top = 32.dp),
                        height = 56.dp,
                        radius = 16.dp,
                        false,
                        fontSize = 17.sp,
                    )
                    Footer(Modifier.padding(top = 30.dp))
                }
            }
        }
    }
}

/** Grey version-comparison line with a decorative info glyph, merged into
 *  one semantics node. */
@Composable
private fun Versions(text: String, modifier: Modifier = Modifier) {
    // One shape is shared by the background and the border, so the fill and the 1dp outline follow
    // the same tile-radius corners.
    val shape = RoundedCornerShape(BkCustomer.Radius.tile)
    // Background and border come before padding, so the 14dp by 9dp inset lies inside the outline,
    // and defaultMinSize keeps a one-line row at least 36dp tall. spacedBy with CenterHorizontally
    // centres the icon and text together as a group when they are narrower than the row.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = 36.dp)
            .background(BkColor.card, shape)
            .border(1.dp, BkColor.line, shape)
            .padding(horizontal = 14.dp, vertical = 9.dp)
            .semantics(mergeDescendants = true) { },
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With contentDescription null and the row merged, a screen reader announces only the
        // version text.
        Icon(
            Icons.Outlined.Info,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = BkColor.muted,
        )
        // The line carries three values; it shrinks a little and wraps to a
        // second line rather than ever being clipped.
        ShrinkToFitText(
            text,
            style = TextStyle(
                color = BkColor.muted,
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
            ),
            maxLines = 2,
            minScale = 0.85f,
        )
    }
}

/** Decorative app-icon tile: an ink tile with corners at 0.225 of its size,
 *  holding the white key mark over the wordmark. `clearAndSetSemantics`
 *  empties the tile's subtree for accessibility. Mark, wordmark and gap scale
 *  with the tile (0.7×, 0.175× and 0.04× the size); `fixedSp` keeps the
 *  wordmark independent of the user's font scale. */
@Composable
internal fun AppIconTile(size: Dp = 120.dp, modifier: Modifier = Modifier) {
    // Every dimension derives from size. At the default 120dp the corners are 27dp, the key mark
    // 84dp and the gap 4.8dp, and the wordmark gets fixedSp(21).
    Column(
        modifier
            .size(size)
            .background(BkColor.ink, RoundedCornerShape(size * 0.225f))
            .clearAndSetSemantics { },
        verticalArrangement = Arrangement.spacedBy(size * 0.04f, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        BkKeyMark(Modifier, size * 0.7f, size * 0.315f, Color.White, false)
        // maxLines = 1 keeps the wordmark from wrapping into the mark at small tile sizes. Text
        // that does not fit is cut off at the line end.
        Text(
            "Doorlark",
            maxLines = 1,
            style = TextStyle(
                color = Color.White, fontSize = fixedSp(0.175f * size.value),
                fontWeight = FontWeight.ExtraBold,
            ),
        )
    }
}

/** Trust note — shield glyph + one muted line, merged into one semantics node. */
@Composable
private fun Footer(modifier: Modifier = Modifier) {
    // Top alignment keeps the 24dp shield level with the first line when the note wraps onto
    // several lines.
    Row(
        modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = true) { },
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The null description leaves the shield silent, so the merged row reads as the note text
        // alone.
        Icon(
            Icons.Filled.VerifiedUser,
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = BkColor.muted,
        )
        // The Text gets only the width left after the glyph and the 14dp gap, so a long
        // translation wraps under itself instead of pushing the shield away.
        Text(
            stringResource(R.string.system_update_safe),
            style = TextStyle(color = BkColor.muted, fontSize = 14.sp, lineHeight = 19.sp),
        )
    }
}

/**
 * The root is tagged with this string through testTag so UI tests can locate the screen. Any test
 * lookup must use exactly the same value.
 */
private const val UI_ROOT = "screen.update"

/** Maximum width of the content column. */
private val COLUMN_WIDTH = 296.dp
