/*
 * The building blocks of the booking forms: nav bar, hero, step header, cards, labels, fields,
 * the phone field with its country prefix, summary card, status and trust lines, and the bottom
 * bar with its buttons. All colours come from FormColors, so the form reads as one palette.
 */
package it.selvitro.customer.features.form

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.Photo
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor
import it.selvitro.customer.R
import it.selvitro.customer.design.BkCustomer
import it.selvitro.customer.design.BkSubScreenBar
import it.selvitro.customer.design.RemoteImage

/** Label style above fields and cards. */
private val LabelStyle = TextStyle(color = FormColors.grey, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)

/** Field text style. */
private val FieldStyle = TextStyle(color = FormColors.navy, fontSize = 16.sp)

/** Top bar of a form step: back arrow and the centred title. */
@Composable
fun FormNavBar(title: String, onBack: () -> Unit) {
    // The bar's layout, back arrow and title come from BkSubScreenBar. This only adds a background
    // in FormColors.card through the modifier, so the nav bar is painted in the same white as the
    // form cards.
    BkSubScreenBar(title = title, onBack = onBack, modifier = Modifier.background(FormColors.card))
}

/**
 * Hero of the first step: the image ([imageRes] first, else [imageUrl]) [height] tall with a
 * back button, an optional [badge] at its lower end, and the [header] under it. The space under
 * the header is where the following cards overlap the hero.
 */
@Composable
fun FormHero(
    imageRes: Int?,
    imageUrl: String?,
    height: Dp,
    onBack: () -> Unit,
    header: @Composable () -> Unit,
    badge: (@Composable BoxScope.() -> Unit)? = null,
) {
    // The hero stacks three parts from top to bottom: the fixed-height image box, the padded
    // header, and a 28 dp empty box at the end. Whatever the caller places after FormHero starts
    // below that empty box.
    Column(Modifier.fillMaxWidth()) {
        // The image box is full width and exactly [height] tall. The image's matchParentSize and
        // the badge's align(BottomEnd) both measure against this Box, so they must stay its direct
        // children.
        Box(Modifier.fillMaxWidth().height(height)) {
            // imageRes wins when both sources are given. imageUrl is used only when imageRes is
            // null, and imageUrl may itself be null; RemoteImage is then handed null.
            if (imageRes != null) {
                // ContentScale.Crop fills the whole box and cuts off what overflows instead of
                // leaving bars. The null contentDescription marks the picture as decorative for
                // screen readers.
                androidx.compose.foundation.Image(
                    painterResource(imageRes),
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.matchParentSize(),
                )
            } else {
                RemoteImage(imageUrl, Modifier.matchParentSize())
            }
            // The label is read here, outside the semantics block, because stringResource is a
            // composable call and the semantics lambda is not composable.
            val backLabel = stringResource(R.string.common_back)
            // Modifier order sets the geometry. The status-bar inset and the 12 dp padding come
            // before size, so the circle sits below the status bar and is exactly
            // BkCustomer.Size.minTouch across. The background, the click and the label then apply
            // only to that circle, not to the padding around it.
            Box(
                Modifier
                    .windowInsetsPadding(WindowInsets.statusBars)
                    .padding(12.dp)
                    .size(BkCustomer.Size.minTouch)
                    .background(FormColors.card, CircleShape)
                    .clickable(role = Role.Button, onClick = onBack)
                    .semantics { contentDescription = backLabel },
                contentAlignment = Alignment.Center,
            ) {
                // The icon has no description of its own because the parent Box already carries
                // the back label. The AutoMirrored arrow flips in right-to-left layouts.
                Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = null, tint = FormColors.navy)
            }
            // The badge is drawn only when one is given. Because it comes after the image and the
            // back button, it paints above them. BottomEnd puts it at the lower right in
            // left-to-right layouts and at the lower left in right-to-left ones.
            if (badge != null) {
                Box(Modifier.align(Alignment.BottomEnd).padding(12.dp)) { badge() }
            }
        }
        // The header gets the page's side padding and the large vertical spacing, so it lines up
        // with the other page content rather than with the edge-to-edge image.
        Box(Modifier.fillMaxWidth().padding(horizontal = BkCustomer.Spacing.page, vertical = BkCustomer.Spacing.l)) {
            header()
        }
        // This is a fixed 28 dp blank space that closes the hero. It is not tied to [height] or to
        // the header's size.
        Box(Modifier.height(28.dp))
    }
}

/** Rating pill for the hero: a star and [text] on white. */
@Composable
fun RatingPill(text: String) {
    // RoundedCornerShape(50) is given in percent, so both ends stay fully round at any text width.
    // The background comes before the padding, so the white fill also covers the padding around
    // the star and text.
    Row(
        Modifier
            .background(FormColors.card, RoundedCornerShape(50))
            .padding(horizontal = 10.dp, vertical = 5.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The star is decorative (null description); the rating itself is read out from the text
        // beside it.
        Icon(Icons.Filled.Star, contentDescription = null, tint = BkColor.amber, modifier = Modifier.size(15.dp))
        Text(text, style = TextStyle(color = FormColors.navy, fontSize = 13.sp, fontWeight = FontWeight.SemiBold))
    }
}

/**
 * Step heading: the step number in a disc, the [title], and an optional [subtitle] under it;
 * [centered] stacks them in the middle.
 */
@Composable
fun FormStepHeader(
    step: Int,
    title: String,
    centered: Boolean = false,
    subtitle: String? = null,
) {
    // The same flag drives two things: the column's horizontal alignment and each Text's
    // textAlign. Alignment alone would centre the text block, but the wrapped lines of a long
    // title would still start at the left.
    val align = if (centered) Alignment.CenterHorizontally else Alignment.Start
    // mergeDescendants together with heading() makes the step disc, the title and the subtitle
    // read as one heading for screen readers, instead of three separate nodes.
    Column(
        Modifier.fillMaxWidth().semantics(mergeDescendants = true) { heading() },
        horizontalAlignment = align,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The step number is drawn as plain decimal text in a 26 dp royal disc. For example, step
        // = 2 shows "2" in white.
        Box(Modifier.size(26.dp).background(FormColors.royal, CircleShape), contentAlignment = Alignment.Center) {
            Text("$step", style = TextStyle(color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold))
        }
        Text(
            title,
            style = TextStyle(
                color = FormColors.navy, fontSize = 22.sp, fontWeight = FontWeight.Bold,
                textAlign = if (centered) TextAlign.Center else TextAlign.Start,
            ),
        )
        // The subtitle is left out only when it is null. An empty string still adds a Text, and
        // with it one more 6 dp gap.
        if (subtitle != null) {
            Text(
                subtitle,
                style = TextStyle(color = FormColors.grey, fontSize = 15.sp, textAlign = if (centered) TextAlign.Center else TextAlign.Start),
            )
        }
    }
}

/** White form card; a [selected] card gets the royal border. */
@Composable
fun FormCard(
    modifier: Modifier = Modifier,
    padding: Dp = 16.dp,
    radius: Dp = 16.dp,
    selected: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    // One shape is shared by the clip, the background and the border, so all three follow the same
    // corners for any [radius].
    val shape = RoundedCornerShape(radius)
    // The clip comes before the background so children cannot draw past the rounded corners, and
    // the padding comes last so it sits inside the border. The selection only changes the border:
    // selected = true gives a 2 dp royal border, otherwise it is 1 dp in FormColors.line.
    Column(
        modifier
            .fillMaxWidth()
            .clip(shape)
            .background(FormColors.card, shape)
            .border(if (selected) 2.dp else 1.dp, if (selected) FormColors.royal else FormColors.line, shape)
            .padding(padding),
        content = content,
    )
}

/** Hairline between card sections. */
@Composable
fun FormDivider(modifier: Modifier = Modifier) {
    // The 12 dp vertical padding is added to the caller's modifier. The divider therefore takes 25
    // dp of height: 12 above, the 1 dp line, and 12 below.
    HorizontalDivider(modifier.padding(vertical = 12.dp), thickness = 1.dp, color = FormColors.line)
}

/** Section label: an [icon], the [text], and a [trailing] slot at the end. */
@Composable
fun FormLabel(
    icon: ImageVector,
    text: String,
    trailing: @Composable RowScope.() -> Unit = {},
) {
    // The 10 dp bottom padding separates the label from the card content that follows it. Callers
    // do not add their own gap.
    Row(
        Modifier.fillMaxWidth().padding(bottom = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, tint = FormColors.royal, modifier = Modifier.size(20.dp))
        // weight(1f) gives the text all the width left after the icon. This pushes [trailing] to
        // the row's end; with the default empty trailing, nothing is drawn there.
        Text(text, modifier = Modifier.weight(1f), style = TextStyle(color = FormColors.navy, fontSize = 16.sp, fontWeight = FontWeight.SemiBold))
        trailing()
    }
}

/** Inline text action. */
@Composable
fun FormLink(text: String, testTag: String, onClick: () -> Unit) {
    // clickable comes before the padding, so the 6 dp above and below the text are part of the tap
    // area. The testTag is applied last, to the whole padded link.
    Text(
        text,
        modifier = Modifier
            .clickable(role = Role.Button, onClick = onClick)
            .padding(vertical = 6.dp)
            .testTag(testTag),
        style = TextStyle(color = FormColors.royal, fontSize = 15.sp, fontWeight = FontWeight.SemiBold),
    )
}

/** The bordered box every field draws its text in. */
@Composable
private fun FieldBox(enabled: Boolean, content: @Composable RowScope.() -> Unit) {
    // Both FormField and FormPhoneField draw into this box, so text and phone fields share the
    // same corners, border, height and padding.
    val shape = RoundedCornerShape(12.dp)
    // heightIn(min = 52.dp) keeps every field at least 52 dp tall even with one short line, but
    // still lets it grow. Disabled fields swap the background to BkColor.card2, while the faint
    // border stays the same in both states.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .background(if (enabled) FormColors.card else BkColor.card2, shape)
            .border(1.dp, FormColors.faint, shape)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        content = content,
    )
}

/** Labelled single text field. A [placeholder] shows while it is empty. */
@Composable
fun FormField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    testTag: String,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    enabled: Boolean = true,
    placeholder: String? = null,
) {
    // The label sits 6 dp above the field box. The label is plain text; the field gets its
    // accessible name separately, through its semantics.
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(label, style = LabelStyle)
        FieldBox(enabled) {
            // The weighted Box lays the placeholder and the text field over each other. The
            // placeholder is drawn first, so the typed text and the cursor paint above it.
            Box(Modifier.weight(1f)) {
                // The placeholder shows only when the value is empty and a placeholder was given.
                // The first typed character makes the value non-empty and hides it. It is a
                // separate Text, not part of the field's own semantics.
                if (value.isEmpty() && placeholder != null) Text(placeholder, style = FieldStyle.copy(color = BkColor.faint))
                // enabled = false blocks input, and the text colour switches to grey in the same
                // step. singleLine is not set, so long input can wrap onto more lines.
                // contentDescription = label names the field for screen readers.
                BasicTextField(
                    value = value,
                    onValueChange = onValueChange,
                    enabled = enabled,
                    textStyle = FieldStyle.copy(color = if (enabled) FormColors.navy else FormColors.grey),
                    keyboardOptions = keyboardOptions,
                    cursorBrush = SolidColor(FormColors.royal),
                    modifier = Modifier.fillMaxWidth().testTag(testTag).semantics { contentDescription = label },
                )
            }
        }
    }
}

/**
 * Labelled phone field: a country-prefix picker and the local number, stored together as one
 * "code number" string (see [PhonePrefix]).
 */
@Composable
fun FormPhoneField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    testTag: String,
) {
    // The one stored string is split again on every recomposition. The caller's value is the only
    // copy of the phone number, and this field keeps nothing of it locally.
    val (country, number) = PhonePrefix.split(value)
    // Only the menu's open flag is local. It uses plain remember, so it is not kept when the
    // composition is recreated.
    var open by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(label, style = LabelStyle)
        FieldBox(enabled = true) {
            // The picker row and the DropdownMenu share this Box so that the menu opens anchored
            // under the prefix.
            Box {
                Row(
                    Modifier
                        .clickable(role = Role.DropdownList) { open = true }
                        .testTag("$testTag.prefix"),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The prefix shows the country's flag and dialling code, separated by a space.
                    // The tap on this row only opens the menu.
                    Text("${country.flag} ${country.code}", style = FieldStyle)
                    Icon(Icons.Outlined.KeyboardArrowDown, contentDescription = null, tint = FormColors.grey, modifier = Modifier.size(18.dp))
                }
                // Picking a country closes the menu and joins the new country with the current
                // local number, so digits already typed are kept.
                DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                    PhonePrefix.countries.forEach { c ->
                        DropdownMenuItem(
                            text = { Text("${c.flag} ${c.name} ${c.code}", style = FieldStyle) },
                            onClick = {
                                open = false
                                onValueChange(PhonePrefix.join(c, number))
                            },
                        )
                    }
                }
            }
            // Each keystroke joins the edited number with the country currently shown, so editing
            // the number never changes the prefix. The field takes the width left after the
            // picker.
            BasicTextField(
                value = number,
                onValueChange = { onValueChange(PhonePrefix.join(country, it)) },
                textStyle = FieldStyle,
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = androidx.compose.ui.text.input.KeyboardType.Phone),
                cursorBrush = SolidColor(FormColors.royal),
                modifier = Modifier.weight(1f).testTag(testTag).semantics { contentDescription = label },
            )
        }
    }
}

/**
 * Summary of the earlier steps: image (or [placeholderIcon]), [title] and [summary]. Tapping the
 * card goes back to edit them.
 */
@Composable
fun FormSummaryCard(
    title: String,
    summary: String,
    onEdit: () -> Unit,
    imageUrl: String? = null,
    placeholderIcon: ImageVector = Icons.Outlined.Photo,
) {
    // One 16 dp shape serves the clip, the background and the border of the card.
    val shape = RoundedCornerShape(16.dp)
    // clickable comes after the clip, so the press ripple stays inside the rounded corners. It
    // also comes before the padding, so the whole card including its 12 dp padding is one tap
    // target for [onEdit].
    Row(
        Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(FormColors.card, shape)
            .border(1.dp, FormColors.line, shape)
            .clickable(role = Role.Button, onClick = onEdit)
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // imageUrl and placeholderIcon are both passed on to RemoteImage. The image is a 56 dp
        // thumbnail with 10 dp corners.
        RemoteImage(imageUrl, Modifier.size(56.dp).clip(RoundedCornerShape(10.dp)), placeholder = placeholderIcon)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // The title is capped at two lines. The summary has no line cap, so a long summary
            // makes the card taller.
            Text(title, maxLines = 2, style = TextStyle(color = FormColors.navy, fontSize = 15.sp, fontWeight = FontWeight.SemiBold))
            Text(summary, style = TextStyle(color = FormColors.grey, fontSize = 14.sp))
        }
        // The pencil only shows that the card can be edited. It has no click of its own and no
        // description; the Row handles the tap.
        Icon(Icons.Outlined.Edit, contentDescription = null, tint = FormColors.royal, modifier = Modifier.size(20.dp))
    }
}

/** One status line: an [icon] in [iconTint] and the [text]. */
@Composable
fun StatusLine(
    icon: ImageVector,
    text: String,
    iconTint: Color,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier is used as given, without fillMaxWidth, so a status line is only as
    // wide as its icon and text.
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, contentDescription = null, tint = iconTint, modifier = Modifier.size(16.dp))
        Text(text, style = TextStyle(color = FormColors.navy, fontSize = 14.sp, fontWeight = FontWeight.Medium))
    }
}

/** Reassurance line under the form: a muted [icon] and [text]. */
@Composable
fun TrustRow(icon: ImageVector, text: String) {
    // Unlike StatusLine, a trust row fills the width and adds 4 dp above and below, so stacked
    // rows keep an even spacing.
    Row(
        Modifier.fillMaxWidth().padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, tint = FormColors.grey, modifier = Modifier.size(18.dp))
        Text(text, style = TextStyle(color = FormColors.grey, fontSize = 14.sp))
    }
}

/** White bar pinned under the form, above the navigation bar, holding the step's buttons. */
@Composable
fun FormBottomBar(content: @Composable RowScope.() -> Unit) {
    // The white background sits on the outer Column, so it covers the divider, the buttons and the
    // navigation-bar inset area below them.
    Column(Modifier.fillMaxWidth().background(FormColors.card)) {
        HorizontalDivider(thickness = 1.dp, color = FormColors.line)
        // The navigation-bar inset is padding on the inner Row, which keeps the buttons above the
        // system bar. Content runs in RowScope, so callers can weight buttons to share the width.
        Row(
            Modifier
                .fillMaxWidth()
                .windowInsetsPadding(WindowInsets.navigationBars)
                .padding(horizontal = BkCustomer.Spacing.page, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
            content = content,
        )
    }
}

/**
 * Form button: the brand gradient when [primary], navy when [navy], otherwise outlined. Disabled,
 * it greys out; while [loading] a spinner replaces the label. Either way taps are ignored.
 */
@Composable
fun FormButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
    navy: Boolean = false,
    primary: Boolean = true,
) {
    // One 14 dp shape serves the clip, the fill and the border.
    val shape = RoundedCornerShape(14.dp)
    // Branch order decides the fill. The disabled check comes first, so it overrides both styles.
    // navy is checked before primary, so navy = true with the default primary = true still gives
    // navy. Only primary = false with navy = false falls through to the white outlined look.
    val fill: Brush = when {
        !enabled -> SolidColor(BkColor.card2)
        navy -> SolidColor(FormColors.navy)
        primary -> Brush.verticalGradient(BkColor.primaryGradient)
        else -> SolidColor(FormColors.card)
    }
    // The text colour follows the same order as the fill: faint when disabled, white on navy or
    // the gradient, and navy on the white outlined button.
    val fg = when {
        !enabled -> BkColor.faint
        navy || primary -> Color.White
        else -> FormColors.navy
    }
    // The border is always 1 dp: faint for the disabled and outlined buttons, transparent for the
    // others, so the size does not change between states. Taps are off when the button is disabled
    // or loading, but loading alone does not change its colours.
    Box(
        modifier
            .heightIn(min = 52.dp)
            .clip(shape)
            .background(fill, shape)
            .border(1.dp, if (!enabled || (!navy && !primary)) FormColors.faint else Color.Transparent, shape)
            .clickable(enabled = enabled && !loading, role = Role.Button, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        // While loading, a 22 dp spinner in the label colour replaces the text. Unless the
        // caller's modifier fixes a width, the button then shrinks to the spinner plus its
        // padding.
        if (loading) {
            CircularProgressIndicator(Modifier.size(22.dp), color = fg, strokeWidth = 2.dp)
        } else {
            Text(label, style = TextStyle(color = fg, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center))
        }
    }
}
