/*
 * The customer app's shared building blocks: headers, cards, buttons, chips, pills, separators,
 * the brand lockup and a text that shrinks to fit. All draw from one palette (BkColor and
 * BkCustomer.Colors) and one type scale, so screens compose them without restyling. The sign-in
 * pill reads two composition locals and hides itself for a signed-in user or while a sign-in
 * sheet is open.
 */
package it.selvitro.customer.design

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Mail
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.layout.layout
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isSpecified
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkKeyMark
import it.selvitro.core.design.BkRadius
import it.selvitro.customer.R

/** Whether a customer is signed in; provided at the root from the session. */
val LocalIsSignedIn: ProvidableCompositionLocal<Boolean> = compositionLocalOf { false }

/** True while a sign-in sheet (or a flow that replaces it) is open, so no pill offers sign-in. */
val LocalSignInPillHidden: ProvidableCompositionLocal<Boolean> = compositionLocalOf { false }

/**
 * Top-of-tab header: the [title] in the [style] layout under the status bar, with an optional
 * [trailing] slot at the end (the sign-in pill, an action).
 */
@Composable
internal fun BkHeader(
    title: String,
    modifier: Modifier = Modifier,
    style: HeaderStyle = HeaderStyle.Large,
    titleSize: TextUnit = TextUnit.Unspecified,
    trailing: @Composable RowScope.() -> Unit = {},
) {
    val size = if (titleSize.isSpecified) titleSize else when (style) {
        HeaderStyle.Large -> 34.sp
        HeaderStyle.Inline, HeaderStyle.Centered -> 20.sp
    }
    val textStyle = TextStyle(
        color = BkColor.ink,
        fontSize = size,
        fontWeight = FontWeight.Bold,
        textAlign = if (style == HeaderStyle.Centered) TextAlign.Center else TextAlign.Start,
    )
    Row(
        modifier = modifier
            .fillMaxWidth()
            .windowInsetsPadding(WindowInsets.statusBars)
            .defaultMinSize(minHeight = 56.dp)
            .padding(
                start = BkCustomer.Spacing.page,
                end = BkCustomer.Spacing.page,
                top = if (style == HeaderStyle.Large) BkCustomer.Spacing.m else 0.dp,
            ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.s),
    ) {
        Text(title, modifier = Modifier.weight(1f).semantics { heading() }, style = textStyle, maxLines = 2)
        trailing()
    }
}

/**
 * "Sign in" pill for bars. It shows only to a signed-out customer, and hides while
 * [LocalSignInPillHidden] is set.
 */
@Composable
fun BkSignInPill(
    modifier: Modifier = Modifier,
    contentColor: Color = BkColor.azure2,
    borderColor: Color = BkColor.line2,
    onClick: () -> Unit,
) {
    if (LocalIsSignedIn.current || LocalSignInPillHidden.current) return
    val shape = RoundedCornerShape(50)
    Box(
        modifier = modifier
            .heightIn(min = BkCustomer.Size.signInPillHeight)
            .clip(shape)
            .background(BkColor.card, shape)
            .border(1.dp, borderColor, shape)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 6.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            stringResource(R.string.common_sign_in),
            style = TextStyle(color = contentColor, fontSize = 14.sp, fontWeight = FontWeight.SemiBold),
            maxLines = 1,
        )
    }
}

/**
 * White card with a light border: its [content] stacks in a column inside [padding]. A non-zero
 * [elevation] adds a soft shadow.
 */
@Composable
fun BkCustomerCard(
    modifier: Modifier = Modifier,
    padding: Dp = 16.dp,
    radius: Dp = BkCustomer.Radius.card,
    elevation: Dp = 0.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    val shape = RoundedCornerShape(radius)
    Column(
        modifier = modifier
            .then(if (elevation > 0.dp) Modifier.shadow(elevation, shape, clip = false, ambientColor = BkColor.glow, spotColor = BkColor.glow) else Modifier)
            .clip(shape)
            .background(BkColor.card, shape)
            .border(1.dp, BkColor.line, shape)
            .padding(padding),
        verticalArrangement = Arrangement.spacedBy(if (padding > 0.dp) BkCustomer.Spacing.s else 0.dp),
        content = content,
    )
}

/**
 * Button with an optional icon before the [text]. With no text it shows the icon alone and is
 * announced by [contentDescription]. [look] picks the fill, label and border colours; [fullWidth]
 * stretches it across its parent. While [loading] a spinner replaces the icon and taps are
 * ignored.
 */
@Composable
fun BkIconButton(
    text: String = "",
    look: IconButtonLook = IconButtonLook.Primary,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    height: Dp = 50.dp,
    radius: Dp = BkRadius.buttonSmall,
    fullWidth: Boolean = true,
    fontSize: TextUnit = 16.sp,
    enabled: Boolean = true,
    maxLines: Int = 1,
    loading: Boolean = false,
    verticalPadding: Dp = 8.dp,
    contentDescription: String? = null,
    leading: (@Composable () -> Unit)? = null,
) {
    val shape = RoundedCornerShape(radius)
    val (fill, fg, border) = when (look) {
        IconButtonLook.Primary -> Triple(BkColor.azure, Color.White, BkColor.azure)
        is IconButtonLook.Solid -> Triple(look.fill, look.foreground, look.border)
        is IconButtonLook.Outline -> Triple(look.fill ?: Color.Transparent, look.tint, look.border)
    }
    Row(
        modifier = modifier
            .then(if (fullWidth) Modifier.fillMaxWidth() else Modifier)
            .heightIn(min = height)
            .clip(shape)
            .background(fill, shape)
            .border(1.dp, border, shape)
            .clickable(enabled = enabled && !loading, role = Role.Button, onClick = onClick)
            .then(if (contentDescription != null) Modifier.semantics { this.contentDescription = contentDescription } else Modifier)
            .padding(horizontal = 16.dp, vertical = verticalPadding),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CompositionLocalProvider(LocalContentColor provides fg) {
            if (loading) {
                CircularProgressIndicator(Modifier.size(18.dp), color = fg, strokeWidth = 2.dp)
            } else if (leading != null) {
                leading()
            }
        }
        if (text.isNotEmpty()) {
            Text(
                text,
                style = TextStyle(color = fg, fontSize = fontSize, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center),
                maxLines = maxLines,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/** Hairline between rows. */
@Composable
fun BkSeparator(modifier: Modifier = Modifier) {
    HorizontalDivider(modifier, thickness = BkCustomer.Size.hairline, color = BkColor.line)
}

/** The chevron at the end of a tappable row. */
@Composable
fun BkRowChevron(modifier: Modifier = Modifier) {
    Icon(Icons.Outlined.ChevronRight, contentDescription = null, modifier = modifier.size(20.dp), tint = BkColor.faint)
}

/**
 * A list row: the 64.dp photo, the two-line [title] and the [lines] under it, then [trailing]
 * (a chevron unless given). A tap anywhere on the row calls [onClick]; [tag] names it.
 */
@Composable
fun BkPhotoRow(
    imageUrl: String?,
    title: String,
    tag: String,
    onClick: () -> Unit,
    trailing: @Composable () -> Unit = { BkRowChevron() },
    lines: @Composable ColumnScope.() -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(role = Role.Button, onClick = onClick)
            .padding(12.dp)
            .testTag(tag),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RemoteImage(url = imageUrl, modifier = Modifier.size(64.dp).clip(RoundedCornerShape(12.dp)))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(
                text = title,
                maxLines = 2,
                style = TextStyle(color = BkColor.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold),
            )
            lines()
        }
        trailing()
    }
}

/** Section heading, with a "see all" link at the end when [onSeeAll] is given. */
@Composable
fun BkSectionTitle(
    title: String,
    modifier: Modifier = Modifier,
    onSeeAll: (() -> Unit)? = null,
) {
    Row(modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(
            title,
            modifier = Modifier.weight(1f).semantics { heading() },
            style = TextStyle(color = BkColor.ink, fontSize = 20.sp, fontWeight = FontWeight.Bold),
        )
        if (onSeeAll != null) {
            Text(
                stringResource(R.string.common_see_all),
                modifier = Modifier
                    .clickable(role = Role.Button, onClick = onSeeAll)
                    .defaultMinSize(minHeight = BkCustomer.Size.minTouch)
                    .padding(start = BkCustomer.Spacing.s, top = 12.dp),
                style = TextStyle(color = BkColor.azure2, fontSize = 15.sp, fontWeight = FontWeight.SemiBold),
            )
        }
    }
}

/**
 * Filter chip: outlined when off, azure-filled when [selected]. Optional icons sit before and after
 * the label; [trailingCheckmark] adds a check at the end while selected.
 */
@Composable
fun BkFilterChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    leadingIcon: ImageVector? = null,
    trailingIcon: ImageVector? = null,
    trailingCheckmark: Boolean = false,
) {
    val shape = RoundedCornerShape(BkCustomer.Radius.chip)
    val fg = if (selected) Color.White else BkColor.ink
    Row(
        modifier = modifier
            .heightIn(min = BkCustomer.Size.chipHeight)
            .clip(shape)
            .background(if (selected) BkColor.azure else BkColor.card, shape)
            .border(1.dp, if (selected) BkColor.azure else BkColor.line2, shape)
            .clickable(role = Role.Tab, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (leadingIcon != null) Icon(leadingIcon, contentDescription = null, tint = fg, modifier = Modifier.size(16.dp))
        Text(label, style = TextStyle(color = fg, fontSize = BkCustomer.Type.chip, fontWeight = FontWeight.SemiBold), maxLines = 1)
        if (trailingIcon != null) Icon(trailingIcon, contentDescription = null, tint = fg, modifier = Modifier.size(16.dp))
        if (trailingCheckmark && selected) Icon(Icons.Outlined.Check, contentDescription = null, tint = fg, modifier = Modifier.size(16.dp))
    }
}

/**
 * Status pill in a [tone]: a pale wash with dark text, or only a border when [outlined]. It leads
 * with [icon], or a dot of [dotSize] when there is none; [pulsing] makes that mark breathe.
 */
@Composable
fun BkStatusPill(
    text: String,
    modifier: Modifier = Modifier,
    tone: PillTone = PillTone.Neutral,
    icon: ImageVector? = null,
    outlined: Boolean = false,
    fontSize: TextUnit = 13.sp,
    horizontalPadding: Dp = 8.dp,
    radius: Dp = 8.dp,
    pulsing: Boolean = false,
    dotSize: Dp = 6.dp,
) {
    val (fg, bg) = when (tone) {
        PillTone.Neutral -> BkColor.muted to BkColor.card2
        PillTone.Ok -> BkCustomer.Colors.okInk to BkColor.okBg
        PillTone.Amber -> BkCustomer.Colors.amberText to BkColor.amberBg
        PillTone.Danger -> BkCustomer.Colors.dangerInk to BkColor.dangerBg
    }
    val shape = RoundedCornerShape(radius)
    val markAlpha = if (pulsing) {
        val transition = rememberInfiniteTransition(label = "pill")
        val a by transition.animateFloat(1f, 0.35f, infiniteRepeatable(tween(900), RepeatMode.Reverse), label = "pillAlpha")
        a
    } else {
        1f
    }
    Row(
        modifier = modifier
            .clip(shape)
            .then(if (outlined) Modifier.border(1.dp, fg.copy(alpha = 0.4f), shape) else Modifier.background(bg, shape))
            .padding(horizontal = horizontalPadding, vertical = 3.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            Icon(icon, contentDescription = null, tint = fg, modifier = Modifier.size(with(LocalDensity.current) { fontSize.toDp() } + 2.dp).alpha(markAlpha))
        } else {
            Box(Modifier.size(dotSize).alpha(markAlpha).background(fg, CircleShape))
        }
        Text(text, style = TextStyle(color = fg, fontSize = fontSize, fontWeight = FontWeight.SemiBold), maxLines = 1)
    }
}

/**
 * Star, rating with one decimal and, when known, the review count; read as one label. Nothing is
 * shown for a card without a rating.
 */
@Composable
fun BkRatingLabel(
    rating: Double?,
    ratingCount: Int?,
    modifier: Modifier = Modifier,
    fontSize: TextUnit = BkCustomer.Type.rating,
) {
    if (rating == null) return
    val strings = rememberStrings()
    val label = RatingCopy.accessibilityLabel(rating, ratingCount, strings)
    Row(
        modifier = modifier.clearAndSetSemantics { contentDescription = label },
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.Star, contentDescription = null, tint = BkColor.amber, modifier = Modifier.size(with(LocalDensity.current) { fontSize.toDp() } + 1.dp))
        Text(RatingCopy.value(rating), style = TextStyle(color = BkColor.ink, fontSize = fontSize, fontWeight = FontWeight.SemiBold))
        if (ratingCount != null) {
            Text("($ratingCount)", style = TextStyle(color = BkColor.muted, fontSize = fontSize))
        }
    }
}

/**
 * The brand: the key mark on an azure tile of [size] and the app name, side by side or stacked
 * ([layout]).
 */
@Composable
fun BkCustomerBrand(
    modifier: Modifier = Modifier,
    layout: BrandLayout = BrandLayout.Horizontal,
    size: Dp = 32.dp,
    fontSize: TextUnit = 15.sp,
    color: Color = BkColor.ink,
) {
    val name = stringResource(R.string.app_name)
    val mark = @Composable {
        Box(
            Modifier.size(size).background(BkColor.azure, RoundedCornerShape(size * 0.28f)),
            contentAlignment = Alignment.Center,
        ) {
            BkKeyMark(Modifier, size * 0.62f, size * 0.28f, Color.White)
        }
    }
    val word = @Composable {
        Text(name, style = TextStyle(color = color, fontSize = fontSize, fontWeight = FontWeight.ExtraBold), maxLines = 1)
    }
    val described = modifier.clearAndSetSemantics { contentDescription = name }
    when (layout) {
        BrandLayout.Horizontal -> Row(described, horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) { mark(); word() }
        BrandLayout.Stacked -> Column(described, verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.CenterHorizontally) { mark(); word() }
    }
}

/** Sizes of the [BkLogoLockup]: mark and wordmark. */
enum class BkLogoLockupSize(val mark: Dp, val font: TextUnit) { Sm(24.dp, 13.sp) }

/** The brand lockup for bars: mark and wordmark in one row, at a fixed [size]. */
@Composable
fun BkLogoLockup(size: BkLogoLockupSize, modifier: Modifier = Modifier) {
    BkCustomerBrand(modifier, BrandLayout.Horizontal, size.mark, size.font)
}

/** Error banner: a danger icon and [message] on the pale danger wash. */
@Composable
fun BkCustomerBanner(message: String, modifier: Modifier = Modifier) {
    val shape = RoundedCornerShape(BkCustomer.Radius.tile)
    Row(
        modifier
            .fillMaxWidth()
            .background(BkColor.dangerBg, shape)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Outlined.ErrorOutline, contentDescription = null, tint = BkCustomer.Colors.dangerInk, modifier = Modifier.size(20.dp))
        Text(message, style = TextStyle(color = BkCustomer.Colors.dangerInk, fontSize = 15.sp))
    }
}

/** Compact outlined action, such as a retry under a banner. */
@Composable
fun BkCustomerButton(label: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    BkIconButton(
        text = label,
        look = IconButtonLook.Outline(BkColor.azure2, BkColor.line2),
        onClick = onClick,
        modifier = modifier,
        height = 44.dp,
        fullWidth = false,
        fontSize = 15.sp,
    )
}

/** Informational card on the azure wash: an info icon, a [title] and a [body]. */
@Composable
fun BkInfoCard(title: String, body: String, modifier: Modifier = Modifier) {
    val shape = RoundedCornerShape(BkCustomer.Radius.card)
    Row(
        modifier
            .fillMaxWidth()
            .background(BkColor.glow, shape)
            .padding(BkCustomer.Spacing.l),
        horizontalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.m),
    ) {
        Icon(Icons.Outlined.Info, contentDescription = null, tint = BkColor.azure2, modifier = Modifier.size(22.dp))
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(title, style = TextStyle(color = BkColor.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold))
            Text(body, style = TextStyle(color = BkColor.muted, fontSize = 14.sp, lineHeight = 20.sp))
        }
    }
}

/** Mail icon in the current content colour (white inside a solid button). */
@Composable
fun EmailGlyph() {
    Icon(Icons.Outlined.Mail, contentDescription = null, modifier = Modifier.size(20.dp), tint = LocalContentColor.current)
}

/** Steps tried by [FitText], from full size down to its minimum scale. */
private const val FIT_STEP = 0.05f

/**
 * Text that shrinks, down to [minScale] of its size, until it fits its width in [maxLines] without
 * breaking inside a word. If nothing fits it is drawn at [minScale] and may be cut.
 */
@Composable
fun FitText(
    text: AnnotatedString,
    style: TextStyle,
    modifier: Modifier = Modifier,
    maxLines: Int = 1,
    minScale: Float = 0.8f,
) {
    val measurer = rememberTextMeasurer()
    // The width offered is read in the layout pass (not BoxWithConstraints, which cannot answer the
    // intrinsic measurements of rows such as CardRow's IntrinsicSize.Max).
    var width by remember { mutableIntStateOf(Constraints.Infinity) }
    Box(modifier.layout { measurable, constraints ->
        if (constraints.hasBoundedWidth) width = constraints.maxWidth
        val placeable = measurable.measure(constraints)
        layout(placeable.width, placeable.height) { placeable.place(0, 0) }
    }) {
        val scale = remember(text, style, width, maxLines, minScale) {
            var s = 1f
            if (width != Constraints.Infinity && style.fontSize.isSpecified) {
                while (s - FIT_STEP >= minScale - 0.001f) {
                    val result = measurer.measure(
                        text,
                        style.copy(fontSize = style.fontSize * s),
                        maxLines = maxLines,
                        constraints = Constraints(maxWidth = width),
                    )
                    if (!result.hasVisualOverflow && !TextBreaks.splitsAWord(result)) break
                    s -= FIT_STEP
                }
                s = s.coerceAtLeast(minScale)
            }
            s
        }
        Text(
            text,
            style = if (style.fontSize.isSpecified) style.copy(fontSize = style.fontSize * scale) else style,
            maxLines = maxLines,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
