/*
 * Draws a fixed-height promotional card. From back to front it stacks a cropped banner image, two
 * gradient overlays for readability, a left text column and a bottom row. The bottom row holds a
 * pill button and, when a price exists, a route-and-price block. Both the whole card and the pill
 * call the same onOpen, so a tap on either produces one call. The price is split by
 * PriceLine.parts into a lead and a number, which are styled separately. Test tags mark the card,
 * the pill and the price block.
 */
package it.selvitro.customer.features.explore

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import it.selvitro.core.design.BkColor
import it.selvitro.customer.R
import it.selvitro.customer.api.TransferRouteCard
import it.selvitro.customer.design.BkCustomer
import it.selvitro.customer.design.PriceLine
import it.selvitro.customer.design.rememberStrings

import java.util.Locale

/**
 * The overlays only ever use this colour through alpha copies, so the banner art still shows
 * through.
 */
private val Night = BkCustomer.Colors.night

/**
 * Transfer promo banner: the banner art under [Night] readability overlays, eyebrow, heading and body
 * copy on the left, and a `Transfer →` pill CTA with, when [route] has a from-price, a
 * `<from> → <to> / from €N` block next to it at the bottom. The whole card and the CTA call [onOpen].
 */
@Composable
fun TransferBanner(route: TransferRouteCard?, onOpen: () -> Unit, modifier: Modifier = Modifier) {
    // Only PriceLine.parts uses these strings, to format the from-price.
    val strings = rememberStrings()
    val shape = RoundedCornerShape(16.dp)
    // Padding comes before fillMaxWidth, so the page margin sits outside the card. Clip comes
    // before background and clickable, so the ink fill and the press ripple both stay inside the
    // 16dp rounded corners.
    Box(
        modifier
            .padding(horizontal = BkCustomer.Spacing.page)
            .fillMaxWidth()
            .height(206.dp)
            .clip(shape)
            .background(it.selvitro.core.design.BkColor.ink, shape)
            .clickable(role = Role.Button, onClick = onOpen)
            .testTag("home.transfer"),
    ) {
        // Crop scales the art to cover the full width and the 206dp height, cutting off whatever
        // overflows. The null description marks the image as decorative for accessibility.
        Image(
            painterResource(R.drawable.transfer_banner), null,
            Modifier.fillMaxSize(), contentScale = ContentScale.Crop,
        )
        // Readability overlays: dark left-to-right fade + darken at the bottom.
        Box(
            Modifier.fillMaxSize().background(
                Brush.horizontalGradient(
                    0f to Night.copy(alpha = .86f), 0.42f to Night.copy(alpha = .62f), 0.74f to Night.copy(alpha = 0f),
                ),
            ),
        )
        // Stays fully transparent down to 55% of the height, then darkens to 35% alpha at the
        // bottom edge. On a 206dp card that starts about 113dp down, behind the bottom row.
        Box(
            Modifier.fillMaxSize().background(
                Brush.verticalGradient(0.55f to Night.copy(alpha = 0f), 1f to Night.copy(alpha = .35f)),
            ),
        )

        // Left: eyebrow + heading + body.
        Column(Modifier.padding(start = 18.dp, top = 18.dp, end = 150.dp)) {
            // Icon and label are centred vertically with a 6dp gap. The 15dp icon roughly matches
            // the 12sp cap height.
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Icon(Icons.Filled.DirectionsCar, null, Modifier.size(15.dp), tint = Color.White)
                // Locale.ROOT makes the uppercasing independent of the device locale, so letters
                // such as i map the same everywhere.
                Text(
                    stringResource(R.string.transferlive_home_eyebrow).uppercase(Locale.ROOT),
                    maxLines = 1,
                    style = TextStyle(
                        color = Color.White.copy(alpha = .92f),
                        fontSize = 12.sp, fontWeight = FontWeight.SemiBold, letterSpacing = .5.sp,
                    ),
                )
            }
            // The heading semantics let screen-reader users jump straight to this title.
            Text(
                stringResource(R.string.transferlive_home_title),
                modifier = Modifier.padding(top = 8.dp).semantics { heading() },
                style = TextStyle(color = Color.White, fontSize = 24.sp, lineHeight = 28.sp, fontWeight = FontWeight.Bold),
            )
            // The 5dp top padding keeps the body close under the 28sp-line-height title.
            Text(
                stringResource(R.string.transferlive_home_body),
                modifier = Modifier.padding(top = 5.dp),
                style = TextStyle(color = Color.White.copy(alpha = .93f), fontSize = 14.5.sp, lineHeight = 19.sp),
            )
        }
        // Box stacks this row over the text column, anchored to the bottom-left with 16dp below
        // it.
        Row(
            Modifier.align(Alignment.BottomStart).padding(start = 18.dp, end = 12.dp, bottom = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // This clickable takes taps inside the pill, so those taps fire the pill's onOpen
            // rather than the card's.
            Row(
                Modifier.height(38.dp).clip(CircleShape)
                    .background(Color.White, CircleShape)
                    .clickable(role = Role.Button, onClick = onOpen)
                    .padding(horizontal = 16.dp)
                    .testTag("home.transfer.cta"),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text(
                    stringResource(R.string.transferlive_home_cta),
                    maxLines = 1,
                    style = TextStyle(color = BkColor.azure2, fontSize = 15.sp, fontWeight = FontWeight.SemiBold),
                )
                // The AutoMirrored arrow flips to point left in right-to-left layouts.
                Icon(Icons.AutoMirrored.Filled.ArrowForward, null, Modifier.size(16.dp), tint = BkColor.azure2)
            }
            // Route and from-price, only when a price is known.
            val price = route?.priceFrom
            // Reading priceFrom into a local val lets it smart-cast to non-null. A missing route
            // or a null price leaves only the pill in the row.
            if (route != null && price != null) {
                // The empty suffix means nothing is added after the number. Only lead and number
                // are used below.
                val priceParts = PriceLine.parts(price, unitLabel = "", strings = strings)
                // A black shadow at 70% alpha, 1px down with a 6px blur, keeps the text readable
                // here. The horizontal fade has dropped to zero by 74% of the width, so the
                // overlay no longer helps.
                val shadow = Shadow(Color.Black.copy(alpha = .7f), Offset(0f, 1f), 6f)
                Column(Modifier.testTag("home.transfer.price")) {
                    // maxLines of 1 keeps long place names from pushing the price line out of the
                    // card.
                    Text(
                        "${route.fromName} → ${route.toName}",
                        maxLines = 1,
                        style = TextStyle(color = Color.White, fontSize = 13.5.sp, lineHeight = 16.sp, shadow = shadow),
                    )
                    Text(
                        buildAnnotatedString {
                            // The lead text is dimmed to 85% alpha so the bold number stands out
                            // beside it.
                            withStyle(SpanStyle(color = Color.White.copy(alpha = .85f))) { append(priceParts.lead) }
                            // The number inherits full white and the shadow from the outer
                            // TextStyle; only the weight changes here.
                            withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(priceParts.number) }
                        },
                        maxLines = 1,
                        style = TextStyle(color = Color.White, fontSize = 13.5.sp, lineHeight = 16.sp, shadow = shadow),
                    )
                }
            }
        }
    }
}
