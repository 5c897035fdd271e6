/*
 * Lays out the customer design primitives in one vertically scrolling screen so they can be
 * compared side by side, using fixed sample text, prices and ratings. Two remembered values hold
 * the only state: a flag that either sign-in pill sets, and a filter index the two chips share.
 * The sign-in entry is placed after the scrolling column and reads that flag, so tapping a pill
 * opens it and dismissing it clears the flag. Every other control has an empty click handler and
 * only shows how it looks.
 */
package it.selvitro.customer.design

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkPrimaryButton
import it.selvitro.customer.R
import it.selvitro.customer.api.PriceUnit
import it.selvitro.customer.features.auth.SignInContext
import it.selvitro.customer.features.auth.SignInEntry

/**
 * Visual reference: renders the shared primitives in one scrolling screen.
 */
@Composable
fun DesignGallery() {
  // Starts false so nothing opens on first composition; the pills only ever set it to true and the
  // dismiss callback below is the only thing that sets it back to false.
  var showSignIn by remember { mutableStateOf(false) }
  // Both chips read and write this one index, so selecting one always deselects the other.
  var filter by remember { mutableStateOf(0) } // 0 = See all, 1 = Apply
  // Kept in a local so the price and unit label below get their text from the same remembered
  // strings.
  val strings = rememberStrings()

  // Applied as horizontal padding to each section after the two bars, which get none here and so
  // span the full width.
  val pad = BkCustomer.Spacing.page
  // Because the insets padding comes after verticalScroll, it pads the scrolled content and not
  // the viewport. The last row can then scroll clear of the navigation bar while the background
  // still fills the screen.
  Column(
    modifier = Modifier
      .fillMaxSize()
      .background(BkColor.screen)
      .verticalScroll(rememberScrollState())
      .windowInsetsPadding(WindowInsets.navigationBars),
    verticalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.l),
  ) {
    // Muted colours are passed to this pill, while the sub-screen bar below uses its pill's
    // defaults, so both variants are shown.
    BkHeader(
      title = stringResource(R.string.explore_title),
      trailing = { BkSignInPill(contentColor = BkColor.muted, borderColor = BkColor.line2) { showSignIn = true } },
    )
    // The trailing pill sets the same flag as the header pill.
    BkSubScreenBar(
      title = stringResource(R.string.profile_privacy_legal),
      onBack = {},
      trailing = { BkSignInPill { showSignIn = true } },
    )

    BkCustomerCard(modifier = Modifier.padding(horizontal = pad).fillMaxWidth()) {
      Text(stringResource(R.string.explore_title), style = TextStyle(color = BkColor.ink, fontSize = BkCustomer.Type.cardTitle, fontWeight = FontWeight.SemiBold))
      // PriceLine builds the unit label first, then splits 130.0 into parts for BkPriceText, both
      // using the same strings.
      BkPriceText(PriceLine.parts(130.0, PriceLine.unitLabel(PriceUnit.PER_PERSON, strings), strings = strings), size = BkCustomer.Type.price)
      // Sample values: a 4.9 rating and a count of 212.
      BkRatingLabel(4.9, 212, fontSize = BkCustomer.Type.rating)
    }

    BkInfoCard(stringResource(R.string.explore_browse_freely_title), stringResource(R.string.explore_browse_freely_body), modifier = Modifier.padding(horizontal = pad))

    // One pill per tone; only Amber pulses and only Danger overrides the dot size, to 6.dp.
    Row(Modifier.padding(horizontal = pad), horizontalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.s), verticalAlignment = Alignment.CenterVertically) {
      BkStatusPill(stringResource(R.string.common_ok), tone = PillTone.Neutral)
      BkStatusPill(stringResource(R.string.common_ok), tone = PillTone.Ok, icon = Icons.Filled.CheckCircle)
      BkStatusPill(stringResource(R.string.common_ok), tone = PillTone.Amber, icon = Icons.Filled.Schedule, pulsing = true)
      BkStatusPill(stringResource(R.string.common_ok), tone = PillTone.Danger, icon = Icons.Filled.Warning, dotSize = 6.dp)
    }

    Row(Modifier.padding(horizontal = pad), horizontalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.s), verticalAlignment = Alignment.Top) {
      // Selection comes from comparing the shared index, so a tap recomposes both chips.
      BkFilterChip(stringResource(R.string.common_see_all), selected = filter == 0, onClick = { filter = 0 })
      BkFilterChip(stringResource(R.string.common_apply), selected = filter == 1, onClick = { filter = 1 }, trailingIcon = Icons.Outlined.ExpandMore)
    }

    Column(Modifier.padding(horizontal = pad), verticalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.m), horizontalAlignment = Alignment.Start) {
      // Covers the three IconButtonLook variants: Primary, Outline with two colours, and Solid
      // with three.
      BkIconButton(contentDescription = stringResource(R.string.help_open_whatsapp), look = IconButtonLook.Primary, onClick = {}) { WhatsAppGlyph() }
      BkIconButton(contentDescription = stringResource(R.string.trips_continue_google), look = IconButtonLook.Outline(BkColor.ink, BkColor.line2), onClick = {}) { GoogleGlyph() }
      BkIconButton(contentDescription = stringResource(R.string.help_email), look = IconButtonLook.Solid(BkColor.ink, Color.White, BkColor.ink), onClick = {}) { EmailGlyph() }
      BkPrimaryButton(stringResource(R.string.common_apply), onClick = {})
    }

    Row(Modifier.padding(horizontal = pad), horizontalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.m), verticalAlignment = Alignment.CenterVertically) {
      // The Boxes have no content, so only the custom shape's outline filled with the background
      // colour is visible at its fixed size.
      Box(Modifier.size(64.dp, 40.dp).background(BkColor.card2, TicketShape(cornerRadius = 10.dp, notchRadius = 6.dp)))
      QrGlyph(Modifier.size(44.dp))
      // The two bubbles differ only in tail side and colour; the 14.dp and 8.dp arguments are the
      // same for both.
      Box(Modifier.size(52.dp, 36.dp).background(BkColor.glow, BubbleShape(BubbleTail.BottomLeading, 14.dp, 8.dp)))
      Box(Modifier.size(52.dp, 36.dp).background(BkColor.azure, BubbleShape(BubbleTail.BottomTrailing, 14.dp, 8.dp)))
      MapPinGlyph()
    }
    Row(Modifier.padding(horizontal = pad), horizontalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.m), verticalAlignment = Alignment.CenterVertically) {
      FlagGlyph("en"); FlagGlyph("it"); FlagGlyph("de"); FlagGlyph("fr")
      GoogleGlyph(24.dp); WhatsAppGlyph(26.dp)
    }
    // spacedBy puts space only between children, so this extra bottom padding sets the gap after
    // the final row.
    Row(Modifier.padding(horizontal = pad).padding(bottom = BkCustomer.Spacing.xl), horizontalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.l), verticalAlignment = Alignment.CenterVertically) {
      CookieGlyph(modifier = Modifier.size(24.dp))
      ScalesGlyph(modifier = Modifier.size(24.dp))
      CalendarGlyph(modifier = Modifier.size(24.dp))
      BarShieldGlyph()
      BkRowChevron()
      BkSeparator(Modifier.width(60.dp))
      Text("Harborline", style = TextStyle(color = BkColor.faint, fontSize = 12.sp))
    }
  }

  // Sits outside the Column so it does not scroll with the content and is not part of its layout.
  SignInEntry(visible = showSignIn, context = SignInContext.Sheet, onDismiss = { showSignIn = false })
}
