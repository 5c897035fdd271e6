/*
 * Shows a full-screen error or offline state, choosing a compact or a scrolling layout from the
 * height it is given. ErrorStateScreen measures that height and passes a compact flag to
 * ErrorContent. ErrorContent uses the flag, and whether the error equals ApiError.Offline, to set
 * every size, gap and visible element. It reads support details from LocalAppGraph and builds a
 * WhatsApp message from string resources and the error code line. BrokenKeyArt draws the
 * illustration for errors that are not offline by scaling fixed paths from BrokenKey onto a
 * Canvas.
 */
package it.selvitro.customer.features.system

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.outlined.WifiOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkPrimaryButton
import it.selvitro.core.design.BkRadius
import it.selvitro.customer.R
import it.selvitro.customer.api.ApiError
import it.selvitro.customer.app.LocalAppGraph
import it.selvitro.customer.app.rememberLinkOpener
import it.selvitro.customer.design.BkCustomer
import it.selvitro.customer.design.BkIconButton
import it.selvitro.customer.design.IconButtonLook
import it.selvitro.customer.design.rememberStrings
import it.selvitro.customer.format.ErrorCopy

import java.time.Instant

/**
 * Full-screen error / offline state.
 *
 * Below [COMPACT_BELOW] of available height the content switches to a
 * tighter, non-scrolling layout.
 */
@Composable
fun ErrorStateScreen(
    error: ApiError,
    modifier: Modifier = Modifier,
    onRetry: () -> Unit,
) {
    // BoxWithConstraints exposes the measured maxHeight to its content, so the layout follows the
    // space actually given rather than the screen size; contentAlignment centres the compact
    // branch.
    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .testTag("state.error"),
        contentAlignment = Alignment.Center,
    ) {
        // The comparison is strict: with COMPACT_BELOW at 460dp, a 400dp slot goes compact, while
        // exactly 460dp gets the scrolling layout.
        val compact = maxHeight < COMPACT_BELOW

        if (compact) {
            // The horizontal padding goes in through ErrorContent's modifier, which is chained
            // ahead of its 320dp width cap, so the padding sits outside that cap.
            ErrorContent(
                error = error,
                compact = true,
                onRetry = onRetry,
                modifier = Modifier.padding(horizontal = BkCustomer.Spacing.xl),
            )
        } else {
            // Scrolls when the content is taller than the available height,
            // centred otherwise.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = maxHeight)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = BkCustomer.Spacing.xl),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The minimum height set before verticalScroll gives the column at least the full
                // available height, so Arrangement.Center has room to centre short content. These
                // spacers keep at least an xl gap above and below the content once it scrolls.
                Spacer(Modifier.heightIn(min = BkCustomer.Spacing.xl))

                ErrorContent(
                    error = error,
                    compact = false,
                    onRetry = onRetry,
                )

                Spacer(Modifier.heightIn(min = BkCustomer.Spacing.xl))
            }
        }
    }
}

/**
 * Lays out the error art, copy and actions; offline and compact together decide every size, gap
 * and which optional parts appear.
 */
@Composable
private fun ErrorContent(
    error: ApiError,
    compact: Boolean,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Only ApiError.Offline counts as offline; every other error gets the broken-key art, the
    // WhatsApp button and the reassurance row.
    val offline = error == ApiError.Offline
    val strings = rememberStrings()
    // A fresh timestamp per error, computed once when it first composes.
    val now = remember(error) { Instant.now() }
    // A null code line skips the code text and leaves the WhatsApp message with only the prefill.
    val errorCode = ErrorCopy.codeLine(error, now, strings)
    val linkOpener = rememberLinkOpener()
    // Both appState.content and support may be null, and the resulting null whatsappUrl is passed
    // on to linkOpener unchanged.
    val support = LocalAppGraph.current.appState.content?.support
    val whatsappPrefill = stringResource(R.string.system_error_whatsapp_prefill)
    // The caller's modifier comes first, so anything it adds wraps the 320dp cap instead of being
    // limited by it.
    val columnModifier = modifier
        .widthIn(max = 320.dp)
        .fillMaxWidth()

    Column(
        modifier = columnModifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (offline) {
            Icon(
                imageVector = Icons.Outlined.WifiOff,
                contentDescription = null,
                tint = BkColor.ink,
                modifier = Modifier.size(if (compact) 34.dp else 56.dp),
            )
            Spacer(Modifier.size(if (compact) BkCustomer.Spacing.m else BkCustomer.Spacing.xl))
        } else {
            // BrokenKeyArt fixes its height from the width through its aspect ratio: 190dp wide
            // gives about 85.8dp tall (190 × 420 / 930), and 110dp gives about 49.7dp.
            BrokenKeyArt(
                modifier = Modifier.width(if (compact) 110.dp else 190.dp),
            )
            Spacer(Modifier.size(if (compact) BkCustomer.Spacing.m else 28.dp))
        }

        // The heading semantics let screen readers jump straight to the title.
        Text(
            text = stringResource(
                if (offline) R.string.system_offline_title else R.string.system_error_title,
            ),
            modifier = Modifier
                .widthIn(max = 300.dp)
                .semantics { heading() },
            style = TextStyle(
                color = BkColor.ink,
                fontSize = if (compact) 20.sp else 26.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            ),
        )

        Text(
            text = stringResource(
                if (offline) R.string.system_offline_body else R.string.system_error_body,
            ),
            modifier = Modifier.padding(
                top = if (compact) BkCustomer.Spacing.s else BkCustomer.Spacing.m,
            ),
            style = TextStyle(
                color = BkColor.muted,
                fontSize = if (compact) 15.sp else 16.sp,
                lineHeight = if (compact) 21.sp else 22.sp,
                textAlign = TextAlign.Center,
            ),
        )

        if (errorCode != null) {
            Text(
                text = errorCode,
                modifier = Modifier.padding(
                    top = if (compact) BkCustomer.Spacing.s else BkCustomer.Spacing.l,
                ),
                style = TextStyle(
                    color = BkColor.muted,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                ),
            )
        }

        // Buttons are start-aligned inside a full-width column and spaced m apart.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = if (compact) BkCustomer.Spacing.l else 28.dp),
            verticalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.m),
            horizontalAlignment = Alignment.Start,
        ) {
            // Offline has no WhatsApp affordance.
            if (offline) {
                // Both retry buttons carry the same "state.retry" tag, so tests find the button
                // whichever branch is shown; only the label differs.
                BkPrimaryButton(
                    text = stringResource(R.string.common_retry),
                    onClick = onRetry,
                    modifier = Modifier.testTag("state.retry"),
                )
            } else {
                BkPrimaryButton(
                    text = stringResource(R.string.system_error_try_again),
                    onClick = onRetry,
                    modifier = Modifier.testTag("state.retry"),
                )

                // The compact layout hides the WhatsApp button.
                if (!compact) {
                    val look = IconButtonLook.Outline(
                        BkColor.ink,
                        BkColor.ink,
                    )
                    val whatsappLabel = stringResource(R.string.system_error_whatsapp)
                    // The lambda is rebuilt only when one of these keys changes, so onClick keeps
                    // the same instance across other recompositions.
                    val onWhatsapp = remember(linkOpener, support, whatsappPrefill, errorCode) {
                        {
                            // The message joins the prefill and the code with a newline: prefill
                            // "P" and code "C" give "P\nC", while a null code leaves just "P".
                            val message = listOf(whatsappPrefill, errorCode)
                                .filterNotNull()
                                .joinToString(separator = "\n")
                            linkOpener.whatsapp(support?.whatsappUrl, message)
                        }
                    }
                    BkIconButton(
                        text = whatsappLabel,
                        look = look,
                        onClick = onWhatsapp,
                        // WhatsApp mark, 50dp tall.
                        height = 50.dp,
                        radius = BkRadius.button,
                    ) {
                        Icon(
                            painter = painterResource(R.drawable.ic_whatsapp),
                            contentDescription = null,
                        )
                    }
                }
            }
        }

        // This row appears only for errors that are not offline, and only in the full layout.
        if (!offline && !compact) {
            // mergeDescendants makes screen readers announce the icon and text as one element; the
            // icon itself has no description.
            Row(
                modifier = Modifier
                    .padding(top = BkCustomer.Spacing.xl)
                    .semantics(mergeDescendants = true) {},
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.s),
            ) {
                Icon(
                    imageVector = Icons.Filled.CheckCircle,
                    contentDescription = null,
                    tint = BkColor.ok,
                    modifier = Modifier.size(20.dp),
                )
                Text(
                    text = stringResource(R.string.system_error_safe),
                    style = TextStyle(
                        color = BkCustomer.Colors.okInk,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Medium,
                    ),
                )
            }
        }
    }
}

/**
 * The broken-key illustration, drawn in a 930×420 coordinate space and
 * scaled from the top-left corner to the available width.
 */
@Composable
fun BrokenKeyArt(
    modifier: Modifier = Modifier,
    color: Color = BkColor.ink,
) {
    // aspectRatio fixes the height from the width, so the caller only has to set the width.
    Canvas(
        modifier = modifier
            .aspectRatio(930f / 420f)
            // Decorative: hidden from accessibility services.
            .clearAndSetSemantics {},
    ) {
        // The ratio of canvas pixels to art units: a 465px-wide canvas gives 0.5.
        val scale = size.width / 930f

        // Pivoting at Offset.Zero keeps the art's origin at the top-left corner. Because of the
        // aspect ratio, 420 × scale equals the canvas height, so the drawing fills the canvas
        // exactly.
        scale(scale = scale, pivot = Offset.Zero) {
            // The stroke width is given in art units and scaled with the paths, so at a scale of
            // 0.5 it draws 6px wide.
            val stroke = Stroke(width = 12f, cap = StrokeCap.Round, join = StrokeJoin.Round)
            // Every path gets the same stroke and colour, so the colour parameter tints the whole
            // drawing.
            BrokenKey.paths.forEach { path ->
                drawPath(path = path, color = color, style = stroke)
            }
        }
    }
}

/**
 * Below this available height the error art and copy switch to the compact
 * layout.
 */
private val COMPACT_BELOW = 460.dp
