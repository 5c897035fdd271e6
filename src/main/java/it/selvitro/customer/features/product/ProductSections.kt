package it.selvitro.customer.features.product

import androidx.compose.runtime.Composable
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor
import it.selvitro.customer.design.BkCustomer
import it.selvitro.customer.design.BkCustomerBanner
import it.selvitro.customer.design.BkCustomerButton
import it.selvitro.customer.design.BkCustomerCard
import it.selvitro.customer.design.BkSectionTitle
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import it.selvitro.customer.R
import it.selvitro.customer.design.BkSeparator
import it.selvitro.customer.design.RatingCopy
import it.selvitro.customer.design.rememberStrings
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import it.selvitro.customer.api.ProductCard
import it.selvitro.customer.design.PriceLine
import it.selvitro.customer.format.Money
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.foundation.background
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.PathEffect
import it.selvitro.customer.api.ProductDetail
import java.util.Locale
import androidx.compose.material.icons.outlined.Place
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.material.icons.outlined.Bathtub
import androidx.compose.material.icons.outlined.Bed
import androidx.compose.material.icons.outlined.Bedtime
import androidx.compose.material.icons.outlined.Group
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.outlined.Cancel
import androidx.compose.material.icons.outlined.Info
import androidx.compose.runtime.remember
import it.selvitro.customer.api.ExperienceChoice
import it.selvitro.customer.api.ExperienceRules
import it.selvitro.customer.api.PriceUnit
import it.selvitro.customer.api.TourNcc
import it.selvitro.customer.api.TourNccChoice
import it.selvitro.customer.api.TourOperator
import it.selvitro.customer.api.TourOperatorSheet
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.CleaningServices
import androidx.compose.material.icons.outlined.DoorFront
import androidx.compose.material.icons.outlined.EuroSymbol
import androidx.compose.material.icons.outlined.Schedule

// Empty slot content for the product sections.
val sectionsContent: @Composable () -> Unit = {}

/*
 * Builds the pieces of a product screen with Jetpack Compose, on top of the customer design
 * system's card, banner, button and section title. The private style helper supplies the text
 * styles for the tile and for the panel heading. The error block, selected line and tile are
 * private, while the panel and section are public containers that place a title above content
 * supplied by the caller. None of these composables holds state, and every click goes to a lambda
 * passed in.
 */
/**
 * Read once when the file loads and used as the default colours in style and in the tile subtitle.
 */
private val ink = BkColor.ink
private val muted = BkColor.muted

/**
 * Leaves the line height unspecified unless one is passed, so it is taken from the style that Text
 * merges this into.
 */
private fun style(
    size: TextUnit,
    color: Color = ink,
    weight: FontWeight = FontWeight.Normal,
    lineHeight: TextUnit = TextUnit.Unspecified,
): TextStyle = TextStyle(color = color, fontSize = size, fontWeight = weight, lineHeight = lineHeight)

@Composable
private fun ProductError(message: String, onRetry: () -> Unit, modifier: Modifier) {
    // Places the banner and the retry button 16dp apart, with 18dp above them and 48dp below.
    Column(
        modifier.fillMaxWidth().padding(start = BkCustomer.Spacing.page, end = BkCustomer.Spacing.page, top = 18.dp, bottom = 48.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        BkCustomerBanner(message)
        BkCustomerButton(label = "Riprova caricamento", onClick = onRetry)
    }
}

@Composable
private fun SelectedLine(label: String) {
    Text(
        label,
        modifier = Modifier.semantics { stateDescription = label }.testTag("product.selected.$label"),
        color = BkColor.guaranaDark,
        style = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.ExtraBold, lineHeight = 20.sp),
    )
}

@Composable
private fun ProductTile(label: String, subtitle: String, onClick: () -> Unit, modifier: Modifier) {
    BkCustomerCard(
        modifier.semantics(mergeDescendants = true) {
            role = Role.Button
            contentDescription = "$label. $subtitle. Tocca per scegliere"
        }.clickable(onClick = onClick),
    ) {
        Text(label, style = style(size = 17.sp, weight = FontWeight.ExtraBold))
        Spacer(Modifier.height(6.dp))
        Text(subtitle, style = style(size = 14.sp, color = muted))
        Spacer(Modifier.height(12.dp))
        // A color passed to Text takes precedence over the color in its style, so this line draws
        // in guarana rather than ink.
        Text("Scegli", color = BkColor.guarana, style = style(size = 13.sp, weight = FontWeight.ExtraBold))
    }
}

@Composable
fun ProductPanel(
    modifier: Modifier = Modifier,
    title: String? = null,
    padding: Dp = 16.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Padding comes after fillMaxWidth, so the card spans the full width minus the page spacing on
    // each side.
    BkCustomerCard(modifier = modifier.fillMaxWidth().padding(horizontal = BkCustomer.Spacing.page), padding = padding) {
        Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // When the title is null, no heading is drawn and the content starts at the top of the
            // card.
            if (title != null) {
                Text(title, modifier = Modifier.semantics { heading() }, style = style(size = 18.sp, weight = FontWeight.Bold))
            }
            content()
        }
    }
}

@Composable
fun ProductSection(title: String, content: @Composable () -> Unit) {
    // Unlike ProductPanel, this adds no card or side padding, and its content does not get a
    // ColumnScope receiver.
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        BkSectionTitle(title)
        content()
    }
}

/*
 * Renders a product header as a column: a bold title marked as a heading, an optional muted
 * subtitle, one summary line for rating and details, and an optional separator, all with 8dp gaps
 * and page padding on each side. The summary line is built twice from the same inputs. One version
 * is styled text for display, the other a comma-joined string that replaces that text's
 * accessibility semantics.
 */
@Composable
fun ProductTitleBlock(
    title: String,
    rating: Double?,
    reviewCount: Int?,
    details: List<String>,
    subtitle: String? = null,
    showsRule: Boolean = false,
) {
    val strings = rememberStrings()
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = BkCustomer.Spacing.page),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            text = title,
            modifier = Modifier.semantics { heading() },
            style = style(26.sp, weight = FontWeight.Bold, lineHeight = 31.sp),
        )
        subtitle?.let {
            Text(
                text = it,
                style = style(14.sp, muted),
            )
        }
        // The summary line is dropped only when there is no rating and no details.
        if (rating != null || details.isNotEmpty()) {
            // This is null whenever reviewCount is null, so no parentheses are appended.
            val reviewText = reviewCount?.let {
                strings.count(it, R.string.product_review_count_one, R.string.product_review_count)
            }
            // Rating, review count and details on one line, separated by middle dots
            val rowText = buildAnnotatedString {
                rating?.let {
                    withStyle(SpanStyle(color = BkColor.amber, fontSize = 13.sp)) {
                        append("★")
                    }
                    withStyle(SpanStyle(color = ink, fontWeight = FontWeight.SemiBold)) {
                        append(" ${RatingCopy.value(it)}")
                    }
                    // The review count is nested inside the rating block, so a count with no
                    // rating is never shown.
                    reviewText?.let {
                        withStyle(SpanStyle(color = muted)) {
                            append(" ($it)")
                        }
                    }
                }
                details.forEachIndexed { index, detail ->
                    withStyle(SpanStyle(color = muted)) {
                        // A dot separator goes before every detail except the first one when there
                        // is no rating. With a rating and details [A, B] this gives "★ rating  ·
                        // A  ·  B"; without a rating it gives "A  ·  B".
                        if (index > 0 || rating != null) append("  ·  ")
                        append(detail)
                    }
                }
            }
            // The spoken text puts the rating label first, then the details, so [A, B] with a
            // rating reads "rating label, A, B".
            val description = buildList {
                rating?.let { add(RatingCopy.accessibilityLabel(it, reviewCount, strings)) }
                addAll(details)
            }.joinToString(", ")
            Text(
                text = rowText,
                modifier = Modifier.clearAndSetSemantics { contentDescription = description },
                style = style(14.sp, muted, lineHeight = 20.sp),
            )
        }
        if (showsRule) {
            // The extra 4dp top padding adds to the column's 8dp spacing above the separator.
            BkSeparator(modifier = Modifier.padding(top = 4.dp))
        }
    }
}

/*
 * Shows a product's price as Compose text. With no starting price it shows an amber on-request
 * label. Otherwise it formats the euro amount for the current language, adds an optional unit
 * label, and lays them out either as a vertical stack or as one inline styled line.
 */
/** Price line — "da € X" | ambra "Richiedi preventivo". */
@Composable
fun ProductPriceBlock(card: ProductCard, stacked: Boolean = false, exactPrice: Boolean = false) {
    val s = rememberStrings()
    // Every branch shares this modifier, and mergeDescendants lets accessibility read the stacked
    // column as one item rather than up to three.
    val m = Modifier
        .fillMaxWidth()
        .padding(horizontal = BkCustomer.Spacing.page)
        .semantics(mergeDescendants = true) {}
    val priceFrom = card.priceFrom
    // A null starting price ends here, before any money formatting or unit lookup takes place.
    if (priceFrom == null) {
        Text(
            text = stringResource(R.string.product_on_request),
            modifier = m,
            style = style(22.sp, BkCustomer.Colors.amberText, FontWeight.Bold),
        )
        return
    }
    val price = if (exactPrice) Money.eurExact(priceFrom, s.language) else Money.eur(priceFrom, s.language)
    val unit = PriceLine.unitLabel(card.priceUnit, s)
    val fromWord = stringResource(R.string.common_from)

    // The stacked layout uses separate Text lines spaced 1dp apart: the word, a 32sp bold price,
    // and the unit only when its label is non-empty.
    if (stacked) {
        Column(
            horizontalAlignment = Alignment.Start,
            modifier = m,
            verticalArrangement = Arrangement.spacedBy(1.dp),
        ) {
            Text(
                text = fromWord,
                style = style(15.sp, muted),
            )
            Text(
                text = price,
                style = style(32.sp, weight = FontWeight.Bold),
            )
            if (unit.isNotEmpty()) {
                Text(
                    text = unit,
                    style = style(14.sp, muted),
                )
            }
        }
        return
    }

    // The inline layout builds one string of the word, a space, the larger bold price, and then "
    // unit" when a unit exists, each part with its own span style.
    val full = buildAnnotatedString {
        withStyle(SpanStyle(color = muted, fontSize = 16.sp)) { append("$fromWord ") }
        withStyle(SpanStyle(color = ink, fontSize = 28.sp, fontWeight = FontWeight.Bold)) {
            append(price.replace(' ', '\u00A0')) // price never breaks
        }
        if (unit.isNotEmpty()) {
            withStyle(SpanStyle(color = muted, fontSize = 16.sp)) { append(" $unit") }
        }
    }
    // The spans set color and size on every part, so this base style covers only what the spans
    // leave unset.
    Text(text = full, modifier = m, style = style(16.sp, muted))
}

/*
 * Private Compose building blocks for product screens: an icon-and-text row that can show a
 * trailing parenthetical in a muted colour, and a card that stacks a given number of caller-drawn
 * rows. The card calls its row lambda once per index, wrapping each call in padding and putting a
 * separator between rows.
 */
/**
 * A row with a leading icon and a text; when [greysParenthetical] is set, a trailing
 * parenthetical part of the text is drawn in the muted colour.
 */
@Composable
private fun ProductIconRow(icon: ImageVector, text: String, greysParenthetical: Boolean) {
    // When the flag is off, the whole text becomes the head and paren is null, so no muted span is
    // added.
    val (head, paren) = if (greysParenthetical) {
        ProductIcons.splitParenthetical(text)
    } else {
        text to null
    }
    // Merging descendants makes accessibility treat the row as one node, and the icon's null
    // description leaves only the text to be read.
    Row(
        Modifier.fillMaxWidth().padding(vertical = 11.dp).semantics(mergeDescendants = true) {},
        Arrangement.Start,
        Alignment.CenterVertically,
    ) {
        // A fixed 28dp box centres the 22dp icon, so texts line up across rows.
        Box(Modifier.width(28.dp), contentAlignment = Alignment.Center) {
            Icon(icon, null, modifier = Modifier.size(22.dp), tint = BkColor.azure)
        }
        Text(
            buildAnnotatedString {
                append(head)
                // A single space is inserted before the muted part.
                if (paren != null) withStyle(SpanStyle(color = muted)) { append(" $paren") }
            },
            Modifier.weight(1f).padding(start = 14.dp),
            style = style(16.sp),
        )
    }
}

/**
 * A card panel of [count] rows divided by separators.
 */
@Composable
private fun ProductRowsPanel(count: Int, row: @Composable (Int) -> Unit) {
    // Zero content padding lets each separator's 8dp inset reach 6dp further out than the rows'
    // 14dp padding.
    BkCustomerCard(
        Modifier.fillMaxWidth().padding(horizontal = BkCustomer.Spacing.page),
        padding = 0.dp,
    ) {
        // Only rows after the first get a separator, so 3 rows give 2 separators, and a count of 0
        // leaves the card empty.
        repeat(count) { index ->
            if (index > 0) {
                BkSeparator(Modifier.padding(horizontal = 8.dp))
            }
            Box(Modifier.padding(horizontal = 14.dp)) {
                row(index)
            }
        }
    }
}

/*
 * Renders each string as a row with an icon, building the rows once as a lambda and passing it to
 * ProductPanel, either directly or nested inside ProductSection depending on titleInside.
 */
// Lists items as rows with a check icon, either inside a titled product panel
// or inside a product section that carries the title.
@Composable
fun ProductChecklist(
    title: String,
    items: List<String>,
    icon: ImageVector = Icons.Outlined.CheckCircle,
    tint: Color = BkColor.Azure,
    titleInside: Boolean = true,
) {
    // Kept as a ColumnScope lambda so both layouts below reuse the same rows without duplicating
    // them.
    val content: @Composable ColumnScope.() -> Unit = {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // An empty list yields no rows, but the content is still handed to ProductPanel.
            items.forEach { item ->
                // Each row is read as a single element by accessibility services
                Row(
                    modifier = Modifier.semantics(mergeDescendants = true) {},
                    verticalAlignment = Alignment.Top,
                ) {
                    // A null description leaves the icon unannounced, so the merged row reads only
                    // the item text.
                    Icon(
                        imageVector = icon,
                        contentDescription = null,
                        tint = tint,
                        modifier = Modifier
                            .padding(top = 2.dp)
                            .size(19.dp),
                    )
                    // weight(1f) gives the text the width left after the icon, so long items wrap
                    // instead of pushing the icon out.
                    Text(
                        text = item,
                        modifier = Modifier
                            .weight(1f)
                            .padding(start = 12.dp),
                        style = style(16.sp),
                    )
                }
            }
        }
    }
    // When true, ProductPanel shows the title itself; otherwise ProductSection takes it and the
    // panel gets only the rows.
    if (titleInside) {
        ProductPanel(title = title, content = content)
    } else {
        ProductSection(title = title) {
            ProductPanel(content = content)
        }
    }
}

/*
 * Lays out itinerary steps as a vertical list of rows, where each row paints its own dashed
 * connector behind itself, reaching across the gap into the following row. Because the connector's
 * start and end points are hard-coded dp values, they only line up while the dot size and padding,
 * the column spacing and the constants in the drawing block stay in step with each other.
 */
// Product timeline: each itinerary step gets a dot, a dashed line connecting it
// to the next step, an optional time and a title with an optional description.
@Composable
private fun ProductTimeline(
    steps: List<ProductDetail.ItineraryStep>,
) {
    // The 16dp spacing here must equal rowGap in the drawing block, or connectors will stop short
    // of the next dot or overshoot it.
    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        steps.forEachIndexed { index, it ->
            val isLast = index == steps.lastIndex
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .semantics(mergeDescendants = true) {}
                    .drawBehind {
                        if (!isLast) {
                            // The x position is 4dp, the center of the 8dp dot drawn at the row's
                            // left edge.
                            val it = 4.dp.toPx()
                            // The line starts at 14dp, inside the dot, which spans 7dp to 15dp.
                            val itemHeight = 14.dp.toPx()
                            val rowGap = 16.dp.toPx()
                            // The end point is the next row's top plus 10dp, which lands inside
                            // that row's dot at 7dp to 15dp.
                            val dotHeight = 10.dp.toPx()
                            drawLine(
                                color = BkColor.azure.copy(alpha = 0.55f),
                                start = Offset(it, itemHeight),
                                end = Offset(it, size.height + rowGap + dotHeight),
                                strokeWidth = 1.dp.toPx(),
                                pathEffect = PathEffect.dashPathEffect(
                                    floatArrayOf(2.dp.toPx(), 3.dp.toPx()),
                                ),
                            )
                        }
                    },
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Box(
                    Modifier
                        .padding(top = 7.dp)
                        .size(8.dp)
                        .background(BkColor.azure, CircleShape),
                )
                it.time?.let {
                    Text(
                        text = it,
                        style = style(16.sp, weight = FontWeight.Bold),
                    )
                }
                // Weight 1 gives the text column the width left after the dot and time, so long
                // titles wrap.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    Text(
                        text = it.title,
                        style = style(16.sp, muted),
                    )
                    it.description?.let {
                        Text(
                            text = it,
                            style = style(
                                14.sp,
                                muted.copy(alpha = muted.alpha * 0.85f),
                            ),
                        )
                    }
                }
            }
        }
    }
}

/*
 * Renders a product's operator row: a circular avatar holding the name's first letter, beside the
 * name and an optional muted detail. The detail comes from the review count first and falls back
 * to the rating. Name and detail are built as one annotated string in a single Text, and the row
 * merges its children's semantics, so accessibility reads them together.
 */
// Circle showing the first letter of the name; hidden from accessibility services.
@Composable
private fun ProductAvatar(name: String) {
    Box(Modifier.size(44.dp).background(BkColor.glow, CircleShape).clearAndSetSemantics { }, contentAlignment = Alignment.Center) {
        // Trimming before take(1) keeps leading spaces from giving a blank avatar. A blank or
        // empty name gives empty text. Locale.ROOT makes the uppercasing independent of the device
        // locale.
        Text(
            text = name.trim().take(1).uppercase(Locale.ROOT),
            style = style(18.sp, weight = FontWeight.Bold),
        )
    }
}

// Operator avatar, name and a muted review count or rating line.
@Composable
private fun ProductOperatorRow(operator: ProductDetail.Operator) {
    val str = rememberStrings()
    Row(
        Modifier.fillMaxWidth().semantics(mergeDescendants = true) { },
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ProductAvatar(operator.name)
        // The review count wins when both values are present: with reviewCount 3 and rating 4.5,
        // only the count text shows. When neither is present, the detail is null and the name
        // stands alone.
        val faint: String? = when {
            operator.reviewCount != null -> str.count(
                operator.reviewCount,
                R.string.product_review_count_one,
                R.string.product_review_count,
            )
            operator.rating != null -> "★ ${RatingCopy.value(operator.rating)}"
            else -> null
        }
        Text(
            text = buildAnnotatedString {
                withStyle(SpanStyle(color = ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)) { append(operator.name) }
                if (faint != null) {
                    // The spaced middle-dot separator is added only together with the detail, so a
                    // bare name never ends in a stray dot.
                    withStyle(SpanStyle(color = muted, fontSize = 15.sp)) { append("  ·  " + faint) }
                }
            },
            modifier = Modifier.weight(1f),
        )
    }
}

/*
 * Builds product-detail panels, each wrapping its content in ProductPanel: a cancellation notice
 * with a tinted icon, a titled description and a meeting place handed to ProductPlacePanelContent. The
 * cancellation and description body text share one muted colour.
 */
/** Cancellation panel: a tinted icon beside a heading and the cancellation text. */
@Composable
fun ProductCancellationPanel(text: String, tint: Color) = ProductPanel {
    // Merging descendants makes the icon, heading and text one accessibility node, so they are
    // read together.
    Row(
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        modifier = Modifier.semantics(mergeDescendants = true) {},
    ) {
        Icon(
            imageVector = ProductIcon.CANCELLATION.vector,
            contentDescription = null,
            tint = tint,
            modifier = Modifier.size(26.dp),
        )
        // weight(1f) gives the column whatever width is left after the 26dp icon and 12dp gap, so
        // long text wraps beside the icon.
        Column(
            verticalArrangement = Arrangement.spacedBy(3.dp),
            modifier = Modifier.weight(1f),
        ) {
            Text(
                text = stringResource(R.string.product_cancellation),
                style = style(size = 17.sp, weight = FontWeight.Bold),
                modifier = Modifier.semantics { heading() },
            )
            Text(
                text = text,
                style = style(size = 15.sp, color = muted),
            )
        }
    }
}

@Composable
fun ProductDescriptionPanel(text: String) = ProductPanel(title = stringResource(R.string.product_description)) {
    Text(
        text = text,
        style = style(size = 15.sp, color = muted, lineHeight = 21.sp),
    )
}

@Composable
fun ProductPlacePanel(title: String, place: ProductDetail.MeetingPoint) = ProductPanel {
    // The title goes to ProductPlacePanelContent rather than to ProductPanel.
    ProductPlacePanelContent(point = place, title = title)
}

/*
 * Lays out the meeting-point section of a product page inside a parent Column: a weighted text
 * column with the title and address, then an optional fixed-size map thumbnail on the same row.
 */
// Meeting point panel body: heading, address with a place icon, and a map thumbnail when coordinates are known.
@Composable
internal fun ColumnScope.ProductPlacePanelContent(point: ProductDetail.MeetingPoint, title: String) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.m),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives this column whatever width the thumbnail leaves, so a long address
        // wraps instead of pushing the 140dp map off the row.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Heading semantics let accessibility services navigate to this title as a section
            // heading.
            Text(title, style = style(18.sp, weight = FontWeight.Bold), modifier = Modifier.semantics { heading() })
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // The icon has no description because the address beside it is read out; the 1dp
                // top padding lines it up with the first text line, since the row aligns to Top.
                Icon(Icons.Outlined.Place, contentDescription = null, tint = muted, modifier = Modifier.padding(top = 1.dp).size(17.dp))
                Text(point.address, style = style(15.sp, color = muted))
            }
        }
        // The !! assertions below depend on hasMapPoint returning true only when both coordinates
        // are non-null; otherwise no thumbnail is drawn and the text column fills the row.
        if (hasMapPoint(point.lat, point.lng)) {
            ProductMapThumbnail(point.lat!!, point.lng!!, Modifier.size(width = 140.dp, height = 76.dp))
        }
    }
}

/*
 * Builds the stay product screen in Compose from one ProductDetail: a header with title and price,
 * then sections that appear only when their part of the detail is present. Text comes from two
 * sources, the rememberStrings bundle for ProductPresentation helpers and Android string resources
 * for section titles.
 */
// Stay detail screen: title and price, then stay facts, amenities, check-in, host,
// cancellation, house rules and description; optional sections are skipped when empty.
@Composable
fun StayDetailContent(detail: ProductDetail) {
    // Fetched once per composition and handed to both the facts builder and the check-in row
    // builder.
    val strings = rememberStrings()
    Column(verticalArrangement = Arrangement.spacedBy(18.dp)) {
        // The tighter 12dp spacing groups title and price as one header inside the outer 18dp
        // rhythm.
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            ProductTitleBlock(
                detail.card.title,
                detail.card.rating,
                detail.card.reviewCount,
                ProductPresentation.metaDetails(detail),
            )
            ProductPriceBlock(
                card = detail.card,
            )
        }
        // A null stay drops facts, amenities and check-in together; a non-null stay always shows
        // the facts row.
        detail.stay?.let { stay ->
            StayFactsRow(ProductPresentation.facts(stay, strings))
            if (stay.amenities.isNotEmpty()) {
                ProductSection(stringResource(R.string.product_amenities)) {
                    StayAmenityChips(stay.amenities)
                }
            }
            // takeIf turns an empty row list into null, so no check-in panel appears with only a
            // heading.
            ProductPresentation.checkInRows(stay, strings)
                .takeIf { it.isNotEmpty() }
                ?.let { rows -> StayInfoPanel(stringResource(R.string.product_check_in), rows) }
        }
        detail.operatorInfo?.let { operator ->
            ProductPanel(
                title = stringResource(R.string.product_host),
            ) {
                ProductOperatorRow(operator)
            }
        }
        // Shown unconditionally, unlike the other panels.
        ProductCancellationPanel(detail.cancellation.text, BkColor.ok)
        // Whitespace-only rules are treated like null and skip the panel.
        detail.stay?.houseRules?.takeIf { it.isNotBlank() }?.let { rules ->
            ProductPanel(
                title = stringResource(R.string.product_house_rules),
            ) {
                Text(rules, style = style(15.sp, muted, lineHeight = 21.sp))
            }
        }
        if (detail.description.isNotBlank()) {
            ProductDescriptionPanel(detail.description)
        }
    }
}

/*
 * Shows a product's stay facts as one row of equal-width columns, each with an icon above up to
 * two lines of centred text. Thin vertical rules separate the columns, and a separator follows the
 * row. factIcon picks the outlined Material icon for each fact's icon kind.
 */
// ── Stay facts ────────────────────────────────────────────────────────────────

@Composable
private fun StayFactsRow(facts: List<ProductPresentation.Fact>) {
    // An empty list draws nothing at all, not even the trailing separator.
    if (facts.isEmpty()) return
    Column {
        // IntrinsicSize.Min makes the row only as tall as its children's minimum intrinsic height,
        // so every weighted column shares that height.
        Row(
            Modifier
                .fillMaxWidth()
                .height(IntrinsicSize.Min)
                .padding(horizontal = BkCustomer.Spacing.page, vertical = 14.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // A rule is drawn only before facts after the first, so n facts get n - 1 rules; three
            // facts give two.
            facts.forEachIndexed { i, fact ->
                if (i > 0) Box(
                    Modifier
                        .padding(top = 4.dp)
                        .width(1.dp)
                        .height(28.dp)
                        .background(BkColor.line),
                )
                // Icon and text are read out together as one item.
                Column(
                    Modifier
                        .weight(1f)
                        .padding(horizontal = 2.dp)
                        .semantics(mergeDescendants = true) {},
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The 28dp box matches the rules' 28dp height, so icons sit level with the
                    // rules whatever the text below wraps to.
                    Box(Modifier.height(28.dp), contentAlignment = Alignment.Center) {
                        // The content description is null because the merged column lets the fact
                        // text speak for the icon.
                        Icon(factIcon(fact.icon), null, Modifier.size(24.dp), tint = BkColor.azure)
                    }
                    Text(fact.text, textAlign = TextAlign.Center, maxLines = 2, style = style(13.sp, muted))
                }
            }
        }
        // The separator belongs to the row and only appears when at least one fact is shown.
        BkSeparator()
    }
}

/**
 * The when has no else branch, so a new FactIcon value stops compilation until it gets an icon
 * here.
 */
private fun factIcon(icon: ProductPresentation.FactIcon): ImageVector = when (icon) {
    ProductPresentation.FactIcon.GUESTS -> Icons.Outlined.Group
    ProductPresentation.FactIcon.BEDROOMS -> Icons.Outlined.Bed
    ProductPresentation.FactIcon.BEDS -> Icons.Outlined.Bedtime
    ProductPresentation.FactIcon.BATHROOMS -> Icons.Outlined.Bathtub
}

/*
 * Renders two parts of a product's stay page in Compose: amenity names as wrapping pill-shaped
 * chips, and a titled panel of label/value info rows. Each chip or row merges its children into
 * one accessibility node, and its icons carry no content description, so a screen reader reads
 * only the text. The file-level muted colour is shared by info-row icons and values.
 */
@Composable
private fun StayAmenityChips(
    names: List<String>,
) {
    // FlowRow wraps chips onto a new line once they exceed the padded page width, with 8dp gaps
    // both between chips and between lines.
    FlowRow(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = BkCustomer.Spacing.page),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // One chip per name, in list order; duplicate names give duplicate chips, and an empty
        // list renders an empty FlowRow.
        names.forEach { name ->
            Row(
                modifier = Modifier
                    .heightIn(min = 38.dp)
                    .background(BkColor.card, CircleShape)
                    .border(1.dp, BkColor.line2, CircleShape)
                    .padding(horizontal = 14.dp, vertical = 6.dp)
                    .semantics(mergeDescendants = true) {},
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The icon is chosen from the chip's own name and is decorative, since the text
                // beside it already names the amenity.
                Icon(
                    imageVector = ProductIcons.amenity(name).vector,
                    contentDescription = null,
                    tint = BkColor.azure,
                    modifier = Modifier.size(17.dp),
                )
                Text(name, style = style(15.sp))
            }
        }
    }
}

@Composable
private fun StayInfoPanel(
    title: String,
    rows: List<ProductPresentation.InfoRow>,
) {
    ProductPanel(title = title) {
        Column {
            // A separator is drawn only before rows after the first, so 3 rows give 2 separators,
            // with none at the top or bottom.
            rows.forEachIndexed { index, row ->
                if (index > 0) BkSeparator()
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 12.dp)
                        .semantics(mergeDescendants = true) {},
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // The row is top-aligned, so the 1dp top padding shifts the icon down relative
                    // to the first line of text.
                    Icon(
                        imageVector = infoIcon(row.icon),
                        contentDescription = null,
                        tint = muted,
                        modifier = Modifier
                            .padding(top = 1.dp)
                            .size(19.dp),
                    )
                    Text(row.label, style = style(16.sp))
                    // weight(1f) gives the value all width left after the icon and label, and End
                    // alignment pushes it to the right edge, so a long value wraps inside that
                    // space while the label keeps its natural width.
                    Text(
                        text = row.value,
                        modifier = Modifier.weight(1f),
                        textAlign = TextAlign.End,
                        style = style(15.sp, muted),
                    )
                }
            }
        }
    }
}

/*
 * Renders a product section listing requirement lines as rows, each with an icon picked from the
 * line's text in a bordered square and the text beside it. Rows stack in a full-width column
 * padded to the page margin.
 */
/** Cosa sapere: per ogni voce un'icona e il testo, separate da un divisore. */
@Composable
private fun ScooterGoodToKnow(requirements: List<String>) {
    // One shape instance serves both the fill and the border, so their corners match.
    val shape = RoundedCornerShape(9.dp)
    Column(
        Modifier.fillMaxWidth().padding(horizontal = BkCustomer.Spacing.page),
        verticalArrangement = Arrangement.Top,
    ) {
        // A separator goes only before rows after the first, so three lines give two separators;
        // an empty list draws nothing.
        requirements.forEachIndexed { i, line ->
            if (i > 0) BkSeparator()
            // Merging descendants makes each row one accessibility node; the icon has no content
            // description, so only the text is read.
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = 12.dp)
                    .semantics(mergeDescendants = true) {},
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    Modifier.size(36.dp).background(BkColor.card2, shape).border(1.dp, BkColor.line, shape),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(ProductIcons.requirement(line).vector, null, Modifier.size(18.dp), tint = muted)
                }
                // The weight gives the text whatever width is left after the 36 dp box and the 14
                // dp gap.
                Text(line, Modifier.weight(1f), style = style(16.sp))
            }
        }
    }
}

/*
 * Renders the body of a service product's detail screen from one ProductDetail as a vertical
 * stack: title and price first, then optional checklists, requirements, operator and description
 * panels. Each optional section is drawn only when its data is present, so a sparse detail shows
 * just the title and price block.
 */
@Composable
fun ServiceDetailContent(detail: ProductDetail) {
    val strings = rememberStrings()
    // Requirements, followed by the guest limit line when one is set
    val requirementLines = buildList {
        addAll(detail.requirements)
        // A null maxGuests adds nothing. A set value is appended after any requirements, so the
        // guest limit is always the last line of the panel.
        detail.maxGuests?.let { add(strings[R.string.product_max_guests_line, it]) }
    }
    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            ProductTitleBlock(
                title = detail.card.title,
                rating = detail.card.rating,
                reviewCount = detail.card.reviewCount,
                details = ProductPresentation.metaDetails(detail)
            )
            ProductPriceBlock(detail.card, exactPrice = true)
        }
        // Empty lists skip their checklist entirely, so no section heading is shown without items.
        if (detail.highlights.isNotEmpty()) {
            ProductChecklist(stringResource(R.string.product_highlights), detail.highlights)
        }
        if (detail.inclusions.isNotEmpty()) {
            ProductChecklist(stringResource(R.string.product_included), detail.inclusions)
        }
        if (detail.notIncluded.isNotEmpty()) {
            ProductChecklist(
                title = stringResource(R.string.product_not_included),
                items = detail.notIncluded,
                icon = Icons.Outlined.Cancel,
                tint = muted
            )
        }
        // The panel appears if either requirements or a guest limit exist. For example, zero
        // requirements with maxGuests = 4 still shows a one-line panel.
        if (requirementLines.isNotEmpty()) {
            ProductPanel(title = stringResource(R.string.product_requirements)) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    requirementLines.forEach { line ->
                        Text(line, style = style(15.sp, muted))
                    }
                }
            }
        }
        detail.operatorInfo?.let { operator ->
            ProductPanel(title = stringResource(R.string.product_operator)) {
                ProductOperatorRow(operator)
            }
        }
        // A description that holds only whitespace counts as blank and is not shown.
        if (detail.description.isNotBlank()) {
            ProductDescriptionPanel(detail.description)
        }
    }
}

/*
 * Builds the tour product screen in Compose from a ProductDetail and three mutually exclusive
 * offer sources: an experience choice, an NCC transport offer, or a list of tour operators. It
 * first works out the price card, the selected operator and the included and excluded lists. Then
 * it lays out the title, the price, optional group tiers, the caller's transport card, highlights,
 * the offer section, itinerary, checklists, meeting point, operator info and description.
 * Experience outranks NCC, which outranks operators, and the same priority gates every block tied
 * to a source.
 */
/**
 * Selection and NCC choices arrive as parameters and user actions leave through the callbacks, so
 * the caller owns all state and recomposes with new values.
 */
@Composable
internal fun TourDetailContent(
    detail: ProductDetail,
    operators: List<TourOperator> = emptyList(),
    selectedOfferId: String? = null,
    onSelectOperator: (String) -> Unit = {},
    ncc: TourNcc? = null,
    nccChoice: TourNccChoice? = null,
    onDeparture: (String) -> Unit = {},
    onNccProvider: (String) -> Unit = {},
    transportCard: @Composable () -> Unit = {},
    experience: ExperienceChoice? = null,
) {
    val strings = rememberStrings()
    // An operator is selected only when there is neither an experience nor an NCC. An unknown or
    // null selectedOfferId falls back to the first operator, and an empty list yields null.
    val selectedOperator = if (experience == null && ncc == null) {
        operators.firstOrNull { it.offerId == selectedOfferId } ?: operators.firstOrNull()
    } else {
        null
    }
    val experienceFrom = experience?.let { ExperienceRules.lowest(it.offers) }
    // The operator price is computed only when no experience price was found and there is no NCC,
    // so an operator price never replaces an experience price.
    val fromOperator = if (experienceFrom == null && ncc == null) TourOperatorSheet.from(operators, detail.card) else null
    // The price card comes from the experience lowest price first, then the operator price, then
    // the product's own card. The pair's boolean picks PER_PERSON when true and PER_GROUP when
    // false, so (45.0, false) gives priceFrom 45.0 with PER_GROUP.
    val priceCard = experienceFrom?.let { (price, perPerson) ->
        detail.card.copy(priceFrom = price, priceUnit = if (perPerson) PriceUnit.PER_PERSON else PriceUnit.PER_GROUP)
    } ?: fromOperator?.let { (price, perPerson) ->
        detail.card.copy(priceFrom = price, priceUnit = if (perPerson) PriceUnit.PER_PERSON else PriceUnit.PER_GROUP)
    } ?: detail.card
    // Both lists depend on selectedOperator, which is null whenever an experience or NCC is
    // present.
    val (included, excluded) = TourOperatorSheet.lists(selectedOperator, detail)
    // Il punto d'incontro si mostra solo se ha coordinate valide.
    val meetingPoint = detail.meetingPoint?.takeIf { hasMapPoint(it.lat, it.lng) }
    Column(verticalArrangement = Arrangement.spacedBy(20.dp)) {
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            ProductTitleBlock(
                title = detail.card.title,
                rating = detail.card.rating,
                reviewCount = detail.card.reviewCount,
                details = ProductPresentation.metaDetails(detail),
            )
            ProductPriceBlock(card = priceCard)
            // The tier label needs at least two tiers and is hidden whenever an NCC or experience
            // is shown.
            if (detail.groupTiers.size >= 2 && ncc == null && experience == null) {
                // The formatter lambda is kept per strings instance, so the same function is
                // reused across recompositions until strings changes.
                val money = remember(strings) { { amount: Double -> Money.eur(amount, strings.language) } }
                Text(
                    TourTiers.label(detail.groupTiers, strings, money),
                    modifier = Modifier
                        .padding(horizontal = BkCustomer.Spacing.page)
                        .background(BkColor.glow.copy(alpha = 0.16f), RoundedCornerShape(10.dp))
                        .padding(horizontal = 12.dp, vertical = 6.dp)
                        .testTag("product.tiers"),
                    style = TextStyle(color = BkColor.azure2, fontSize = 15.sp, fontWeight = FontWeight.SemiBold),
                )
            }
        }
        transportCard()
        // The panel has one row per highlight plus a final cancellation row, so it has at least
        // one row even with no highlights.
        ProductRowsPanel(detail.highlights.size + 1) { index ->
            if (index < detail.highlights.size) {
                val highlight = detail.highlights[index]
                ProductIconRow(ProductIcons.highlight(highlight).vector, highlight, true)
            } else {
                ProductIconRow(ProductIcon.CANCELLATION.vector, detail.cancellation.text, false)
            }
        }
        // Mai miscelare opzioni di un NCC con un'altra fonte.
        when {
            // Only the first matching branch runs, and with no experience, no NCC and no operators
            // no offer section appears.
            experience != null -> ExperienceOffersSection(experience)
            ncc != null -> TourNccSection(ncc, nccChoice, onDeparture, onNccProvider)
            operators.isNotEmpty() -> TourOperatorsSection(operators, selectedOfferId, onSelectOperator)
        }
        if (detail.itinerary.isNotEmpty()) {
            ProductSection(stringResource(R.string.product_itinerary)) {
                ProductPanel { ProductTimeline(detail.itinerary) }
            }
        }
        if (included.isNotEmpty()) ProductChecklist(stringResource(R.string.product_included), included, titleInside = false)
        if (excluded.isNotEmpty()) ProductChecklist(stringResource(R.string.product_not_included), excluded, Icons.Outlined.Cancel, muted, titleInside = false)
        if (detail.requirements.isNotEmpty()) ProductChecklist(stringResource(R.string.product_requirements), detail.requirements, Icons.Outlined.Info, titleInside = false)
        meetingPoint?.let {
            ProductPlacePanel(stringResource(R.string.product_meeting_point), it)
        }
        // Operator info is shown only when there are no operators, no NCC and no experience.
        detail.operatorInfo?.takeIf { operators.isEmpty() && ncc == null && experience == null }?.let { operator ->
            ProductSection(stringResource(R.string.product_operator)) { ProductPanel { ProductOperatorRow(operator) } }
        }
        // Blank descriptions, including ones that are only whitespace, are skipped.
        if (detail.description.isNotBlank()) ProductDescriptionPanel(detail.description)
    }
}

/*
 * Renders a scooter product's detail screen in Compose. When the detail carries a rental block,
 * the whole screen is handed to the rental sheet. Otherwise a column stacks the title and price,
 * then each optional section, shown only when its data is present. A private helper maps
 * presentation info-icon kinds to Material outlined icons.
 */
/**
 * The when is an exhaustive expression over InfoIcon, so adding a kind will not compile until it
 * gets an icon here.
 */
private fun infoIcon(icon: ProductPresentation.InfoIcon): ImageVector = when (icon) {
    ProductPresentation.InfoIcon.CLEANING -> Icons.Outlined.CleaningServices
    ProductPresentation.InfoIcon.MIN_STAY -> Icons.Outlined.Schedule
    ProductPresentation.InfoIcon.CHECK_IN -> Icons.Outlined.CalendarMonth
    ProductPresentation.InfoIcon.CHECK_OUT -> Icons.Outlined.DoorFront
    ProductPresentation.InfoIcon.CITY_TAX -> Icons.Outlined.EuroSymbol
}

@Composable
fun ScooterDetailContent(
    detail: ProductDetail,
    delivery: RentalDeliveryState? = null,
) {
    // Resolved once and used for the subtitle on both the rental and standard paths.
    val s = rememberStrings()
    val rental = detail.rental
    if (rental != null) {
        // Products with a rental block are rendered entirely by the rental sheet.
        RentalSheetDetailContent(
            detail = detail,
            sheet = rental,
            subtitle = ProductPresentation.scooterSubtitle(detail, s),
            delivery = delivery,
        )
        // Without this return the standard column would also be composed below the rental sheet.
        return
    }
    // Sections are 20dp apart, while the inner column keeps the title and price closer at 12dp.
    Column(verticalArrangement = Arrangement.spacedBy(20.dp)) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Only the title and the scooter subtitle are supplied; the other slots get null or an
            // empty list.
            ProductTitleBlock(
                detail.card.title,
                null,
                null,
                emptyList(),
                ProductPresentation.scooterSubtitle(detail, s),
            )
            ProductPriceBlock(detail.card)
        }
        // The default null argument hides the delivery section entirely.
        if (delivery != null) {
            RentalDeliverySection(state = delivery)
        }
        // An empty list hides the whole section, heading included.
        if (detail.requirements.isNotEmpty()) ProductSection(stringResource(R.string.product_requirements)) {
            ScooterGoodToKnow(
                detail.requirements,
            )
        }
        detail.meetingPoint?.let {
            ProductPlacePanel(
                title = stringResource(R.string.product_pickup_point),
                place = it,
            )
        }
        ProductCancellationPanel(
            detail.cancellation.text,
            ink,
        )
        // isNotBlank also skips descriptions that are only whitespace.
        if (detail.description.isNotBlank()) ProductDescriptionPanel(detail.description)
    }
}

