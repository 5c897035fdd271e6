/*
 * Renders a product's boat choices as format cards, a grouped route list and a price note, and
 * turns taps into callbacks without holding any state of its own. BoatOptionPicker asks
 * BoatPresentation to resolve the selection and split the options into formats and route groups,
 * then hands each list to FormatCards or Routes. Every card and route row calls the same onSelect
 * with its option id. The caller therefore owns both the selected id and the routes' expanded
 * flag, and must pass the updated values back for the highlight or expansion to change. Each tile
 * collapses its children into one button description, so a screen reader announces it as a single
 * selectable item.
 */
package it.selvitro.customer.features.product

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.outlined.RadioButtonUnchecked
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import it.selvitro.core.design.BkColor
import it.selvitro.customer.R
import it.selvitro.customer.api.BoatOption
import it.selvitro.customer.api.ProductDetail
import it.selvitro.customer.design.BkCustomer
import it.selvitro.customer.design.BkSectionTitle
import it.selvitro.customer.design.BkSeparator
import it.selvitro.customer.design.FitText
import it.selvitro.customer.design.rememberStrings
import it.selvitro.customer.format.Money

/** Selectorul de opțiuni pentru barcă: formatele (o coloană de la scala fontului ≥ 1,3×, altfel pe rând)
 *  + secțiunea de rute pliabilă + nota de preț. Nu randează nimic când produsul nu are `boat`. Deciziile
 *  de domeniu vin din [BoatPresentation]. */
@Composable
internal fun BoatOptionPicker(
    detail: ProductDetail,
    selectedId: String?,
    routesExpanded: Boolean,
    onSelect: (String) -> Unit,
    onShowAll: () -> Unit,
) {
    // The early return emits nothing, so the caller's layout gets neither the Column nor its
    // spacing.
    val boat = detail.boat ?: return
    // Highlighting compares against the id that resolve returns, not the raw selectedId. Whatever
    // resolve does with an unknown or null id therefore applies to formats and routes alike, and a
    // null result leaves every tile unselected.
    val sel = BoatPresentation.resolve(boat, selectedId)
    val formats = BoatPresentation.formats(boat)
    // The meeting point address feeds route grouping and is null when the product has no meeting
    // point.
    val groups = BoatPresentation.routeGroups(boat, detail.meetingPoint?.address)

    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        // Empty sections are skipped, so the 18 dp gap appears only between sections that actually
        // render.
        if (formats.isNotEmpty()) FormatCards(formats, sel?.id, onSelect)
        if (groups.isNotEmpty()) {
            Routes(
                groups = groups,
                selectedId = sel?.id,
                expanded = routesExpanded,
                onSelect = onSelect,
                onShowAll = onShowAll,
            )
        }
        // The note renders only when clean returns non-null, and it always sits last in the
        // column.
        BoatPresentation.clean(boat.priceNote)?.let { note ->
            Text(
                note,
                Modifier.padding(horizontal = BkCustomer.Spacing.page),
                style = TextStyle(color = BkColor.muted, fontSize = 13.sp),
            )
        }
    }
}

/** Lista de formate: 1 coloană când scala fontului ≥ 1,3×, altfel un rând în care butoanele au înălțime
 *  EGALĂ (intrinsic-height row + equal-weight columns). */
@Composable
private fun FormatCards(
    formats: List<BoatOption>,
    selectedId: String?,
    onSelect: (String) -> Unit,
) {
    // The check is a strict threshold: a font scale of 1.29 still lays the cards out in a row,
    // while 1.3 stacks them full width.
    if (LocalDensity.current.fontScale >= 1.3f) {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = BkCustomer.Spacing.page),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            formats.forEach { opt ->
                FormatCard(opt, opt.id == selectedId, Modifier.fillMaxWidth(), onSelect)
            }
        }
    } else {
        // IntrinsicSize.Min sizes the row to its tallest card's minimum intrinsic height.
        // fillMaxHeight on each card then stretches the shorter cards to that height; without the
        // intrinsic height there is no shared card height for them to match.
        Row(
            Modifier
                .fillMaxWidth()
                .height(IntrinsicSize.Min)
                .padding(horizontal = BkCustomer.Spacing.page),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // weight(1f) splits the width left after the 10 dp gaps equally. For example, three
            // formats in 340 dp of content each get (340 − 20) / 3 ≈ 106.7 dp.
            formats.forEach { opt ->
                FormatCard(
                    opt,
                    opt.id == selectedId,
                    Modifier.weight(1f).fillMaxHeight(),
                    onSelect,
                )
            }
        }
    }
}

/** Buton format: radio + titlu + preț, selectat = plin `ink`. */
@Composable
private fun FormatCard(
    opt: BoatOption,
    isSelected: Boolean,
    modifier: Modifier,
    onSelect: (String) -> Unit,
) {
    // The strings object supplies the language used for formatting, so the visible price and the
    // spoken description show the same amount.
    val s = rememberStrings()
    val shape = RoundedCornerShape(BkCustomer.Radius.card)
    val price = Money.eurExact(opt.price, s.language)
    // Text color inverts with the fill: a selected card is filled with ink, so its title and price
    // switch to the card color to stay readable.
    val fg = if (isSelected) BkColor.card else BkColor.ink
    // Clip comes before background and clickable so the fill and ripple keep the rounded corners.
    // Padding comes last, so the whole card, padding included, stays clickable.
    // clearAndSetSemantics replaces the icon and text semantics below it with the single
    // description set here.
    Column(
        modifier
            .heightIn(min = BkCustomer.Size.minTouch)
            .clip(shape)
            .background(if (isSelected) BkColor.ink else BkColor.card, shape)
            .border(1.dp, if (isSelected) BkColor.ink else BkColor.line2, shape)
            .testTag("boat.option.${opt.id}")
            .clickable(role = Role.Button) { onSelect(opt.id) }
            .clearAndSetSemantics {
                // The description reads as the title, a comma, then the formatted price.
                contentDescription = "${opt.title}, $price"
                role = Role.Button
                selected = isSelected
            }
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The icon has no description of its own; the selected state is exposed through the card's
        // semantics instead.
        Icon(
            if (isSelected) Icons.Filled.CheckCircle else Icons.Outlined.RadioButtonUnchecked,
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = if (isSelected) BkColor.card else BkColor.muted,
        )
        Text(
            opt.title,
            style = TextStyle(
                color = fg, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, lineHeight = 20.sp,
            ),
        )
        FitText(
            AnnotatedString(price),
            TextStyle(color = fg, fontSize = 16.sp),
            minScale = 0.8f,
        )
    }
}

/** Secțiunea de rute: card plat pe `page` pad, grupat pe antete, cu buton de afișare a tuturor rutelor
 *  cât timp e pliată. */
@Composable
private fun Routes(
    groups: List<BoatPresentation.RouteGroup>,
    selectedId: String?,
    expanded: Boolean,
    onSelect: (String) -> Unit,
    onShowAll: () -> Unit,
) {
    val s = rememberStrings()
    // visibleRoutes chooses what to draw from the expanded flag, while showAllCount below receives
    // the full groups list.
    val visible = BoatPresentation.visibleRoutes(groups, expanded)
    val shape = RoundedCornerShape(BkCustomer.Radius.card)
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        BkSectionTitle(stringResource(R.string.boats_options_routes))
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = BkCustomer.Spacing.page)
                .clip(shape)
                .background(BkColor.card, shape)
                .border(1.dp, BkColor.line, shape)
                .testTag("boat.routes"),
        ) {
            // A null header lets a group's rows render with no title. The first header gets 14 dp
            // of top padding and later ones 18 dp, which visually separates groups, and headings
            // are marked so accessibility navigation can jump between them.
            visible.forEachIndexed { gi, group ->
                BoatPresentation.routeHeader(group, s)?.let { header ->
                    Text(
                        header,
                        Modifier
                            .padding(start = 16.dp, end = 16.dp, top = if (gi == 0) 14.dp else 18.dp, bottom = 2.dp)
                            .semantics { heading() },
                        style = TextStyle(
                            color = BkColor.muted, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                        ),
                    )
                }
                // Separators go only between rows of the same group. The 50 dp inset lines them up
                // with the text column: 16 dp row padding + 22 dp radio + 12 dp gap.
                group.routes.forEachIndexed { ri, opt ->
                    if (ri > 0) BkSeparator(Modifier.padding(start = 50.dp))
                    RouteRow(opt, opt.id == selectedId, onSelect)
                }
            }
            // The show-all row appears only while showAllCount returns a count. It expands only
            // through onShowAll; nothing in this code collapses the list again.
            BoatPresentation.showAllCount(groups, expanded)?.let { count ->
                BkSeparator()
                // The Box carries the minimum touch height and fills the width, so the whole strip
                // is tappable, not just the label.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = BkCustomer.Size.minTouch)
                        .clickable(role = Role.Button, onClick = onShowAll)
                        .testTag("boat.routes.showAll"),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        BoatPresentation.showAllText(count, s),
                        Modifier.padding(vertical = 12.dp),
                        style = TextStyle(
                            color = BkColor.azure2, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                        ),
                    )
                }
            }
        }
    }
}

/** Rând rută: radio 22 · titlu + (detail 1 linie cu trunchiere) · preț pe o linie; selectat = `card2`
 *  + bifă `azure`. */
@Composable
private fun RouteRow(opt: BoatOption, isSelected: Boolean, onSelect: (String) -> Unit) {
    val s = rememberStrings()
    // Like the format cards, the row replaces its children's semantics, keeping only its
    // description, role and selected state.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = BkCustomer.Size.minTouch)
            .background(if (isSelected) BkColor.card2 else BkColor.card)
            .testTag("boat.option.${opt.id}")
            .clickable(role = Role.Button) { onSelect(opt.id) }
            .clearAndSetSemantics {
                // listOfNotNull drops a missing duration. For example, a route without a duration
                // label is announced as just its title and price, with no empty entry between
                // them.
                contentDescription = listOfNotNull(
                    opt.title,
                    BoatPresentation.clean(opt.durationLabel),
                    Money.eurExact(opt.price, s.language),
                ).joinToString(", ")
                role = Role.Button
                selected = isSelected
            }
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The Row aligns its children to the top, so this 22 dp box with 1 dp of top padding lines
        // the radio up with the first line of the title.
        Box(
            Modifier.width(22.dp).padding(top = 1.dp),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                if (isSelected) Icons.Filled.CheckCircle else Icons.Outlined.RadioButtonUnchecked,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = if (isSelected) BkColor.azure else BkColor.muted,
            )
        }
        // The weighted column takes whatever width remains after the radio and the price, so long
        // titles wrap here instead of pushing the price aside.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                opt.title,
                style = TextStyle(
                    color = if (isSelected) BkColor.ink else BkColor.ink,
                    fontSize = 16.sp,
                    fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
                ),
            )
            // The duration shows only when clean returns non-null, and it is cut to one line with
            // an ellipsis, so the row height grows only with the title.
            BoatPresentation.clean(opt.durationLabel)?.let { detail ->
                Text(
                    detail,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = TextStyle(color = BkColor.muted, fontSize = 14.sp),
                )
            }
        }
        // With softWrap off and one line maximum, the price keeps its natural width and never
        // wraps; the weighted column gives up the space instead.
        Text(
            Money.eurExact(opt.price, s.language),
            maxLines = 1,
            softWrap = false,
            style = TextStyle(color = BkColor.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold),
        )
    }
}
