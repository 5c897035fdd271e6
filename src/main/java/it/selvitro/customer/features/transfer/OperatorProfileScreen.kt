/*
 * Loads one operator's public profile through the view model and renders whichever load state it
 * is in: a spinner, an error panel with retry, or the profile itself. OperatorProfileScreen starts
 * the first load and switches on vm.state. Profile lays out the header, fleet strip and reviews
 * directly inside the screen's scrolling column, and uses FleetCard and initials as helpers.
 * ProfileLink is a standalone button-styled text whose click is handled entirely by the caller.
 */
package it.selvitro.customer.features.transfer

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import it.selvitro.core.design.BkColor
import it.selvitro.customer.R
import it.selvitro.customer.api.OperatorProfile
import it.selvitro.customer.design.BkCustomer
import it.selvitro.customer.design.BkCustomerCard
import it.selvitro.customer.design.BkSubScreenBar
import it.selvitro.customer.design.LocalAppLanguage
import it.selvitro.customer.design.RemoteImage
import it.selvitro.customer.design.rememberStrings
import it.selvitro.customer.features.system.ErrorStateScreen
import it.selvitro.customer.features.system.LoadState
import it.selvitro.customer.format.DateLabels

// Operator profile screen: a read-only view of the operator's public profile:
// name, rating + reviews, trips done, member-since, the fleet (with each
// vehicle's seats) and the recent reviews.
@Composable
fun OperatorProfileScreen(
  vm: OperatorProfileViewModel,
  onBack: () -> Unit,
) {
  val slug = vm.slug
  // The effect runs when the screen enters composition and again whenever slug changes. The Idle
  // check means a state that is already Loaded or Failed is not fetched a second time.
  LaunchedEffect(slug) {
    if (vm.state is LoadState.Idle) vm.load()
  }
  Column(Modifier.fillMaxSize().background(BkColor.screen).testTag("screen.operatorProfile")) {
    BkSubScreenBar(title = stringResource(R.string.gara_profile_title), onBack = onBack)
    // weight(1f) gives this scrolling column all the height below the bar. The navigation-bar
    // inset padding keeps the last review clear of the system bar.
    Column(
      Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState())
        .windowInsetsPadding(WindowInsets.navigationBars)
        .padding(start = BkCustomer.Spacing.l, top = BkCustomer.Spacing.m, end = BkCustomer.Spacing.l, bottom = BkCustomer.Spacing.xl),
      verticalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.l),
    ) {
      // Every state other than Loaded and Failed shows the spinner. That includes Idle, during the
      // moment before the effect calls load.
      when (val l = vm.state) {
        is LoadState.Loaded -> Profile(l.value)
        is LoadState.Failed -> ErrorStateScreen(error = l.error, modifier = Modifier.height(320.dp), onRetry = { vm.load() })
        else -> Box(Modifier.fillMaxWidth().height(200.dp), contentAlignment = Alignment.Center) {
          CircularProgressIndicator(color = BkColor.azure, modifier = Modifier.size(28.dp))
        }
      }
    }
  }
}

// Header (avatar + name + rating + trips + member since), then the fleet and the
// recent reviews — the operator's public profile.
@Composable
private fun Profile(profile: OperatorProfile) {
  val strings = rememberStrings()
  val appLanguage = LocalAppLanguage.current
  // Profile emits its header row, section labels, fleet row and review cards as siblings with no
  // wrapper. They land in the caller's Column, so its spacedBy(l) spaces each of them, including
  // every review card.
  Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
    // Without an avatar URL, a tinted circle with the name's initials takes the same 64dp slot.
    if (profile.avatarUrl != null) {
      RemoteImage(profile.avatarUrl, modifier = Modifier.size(64.dp).clip(CircleShape))
    } else {
      Box(Modifier.size(64.dp).background(BkColor.glow.copy(alpha = 0.2f), CircleShape), contentAlignment = Alignment.Center) {
        Text(initials(profile.name), style = TextStyle(color = BkColor.azure2, fontSize = 22.sp, fontWeight = FontWeight.Bold))
      }
    }
    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
      Text(
        profile.name,
        style = TextStyle(color = BkColor.ink, fontSize = 24.sp, fontWeight = FontWeight.Bold),
        modifier = Modifier.semantics { heading() }.testTag("profile.name"),
      )
      Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        modifier = Modifier.semantics(mergeDescendants = true) {}.testTag("profile.rating"),
      ) {
        // The rating number needs both a value and at least one review. The review-count text
        // below is always shown, even for zero.
        if (profile.rating != null && profile.reviewCount > 0) {
          Icon(Icons.Filled.Star, contentDescription = null, modifier = Modifier.size(16.dp), tint = BkColor.amber)
          Text(
            TransferLiveCopy.rating(profile.rating, appLanguage),
            style = TextStyle(color = BkColor.ink, fontSize = 16.sp, fontWeight = FontWeight.Bold),
          )
        }
        Text(TransferLiveCopy.reviews(profile.reviewCount, strings), style = TextStyle(color = BkColor.muted, fontSize = 15.sp))
      }
      val trips = profile.tripsCount?.let { strings.get(R.string.gara_profile_trips, it) }
      val since = profile.memberSinceYear?.let { strings.get(R.string.gara_profile_since, it) }
      // Each part is added only when its value is present. For example, tripsCount 12 with no year
      // gives just the trips text, and when both are null the join is empty and the Text below is
      // skipped.
      val meta = listOfNotNull(trips, since).joinToString(" · ")
      if (meta.isNotEmpty()) {
        Text(meta, style = TextStyle(color = BkColor.muted, fontSize = 14.sp))
      }
    }
  }

  // The whole fleet section, label included, disappears when there are no vehicles. The reviews
  // label below is always shown, with a placeholder line when the list is empty.
  if (profile.vehicles.isNotEmpty()) {
    GaraSectionLabel(stringResource(R.string.gara_profile_fleet))
    Row(
      Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).testTag("profile.fleet"),
      horizontalArrangement = Arrangement.spacedBy(12.dp),
      verticalAlignment = Alignment.Top,
    ) {
      for (vehicle in profile.vehicles) FleetCard(vehicle)
    }
  }

  GaraSectionLabel(stringResource(R.string.gara_profile_reviews))
  if (profile.reviews.isEmpty()) {
    Text(stringResource(R.string.gara_profile_no_reviews), style = TextStyle(color = BkColor.muted, fontSize = 15.sp))
  } else {
    for (review in profile.reviews) {
      BkCustomerCard(radius = 14.dp, modifier = Modifier.fillMaxWidth().testTag("profile.review")) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
          Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Row {
              // The rating is clamped to 0..5, so 7 draws five stars and -1 draws none.
              for (i in 0 until review.rating.coerceIn(0, 5)) {
                Icon(Icons.Filled.Star, contentDescription = null, modifier = Modifier.size(14.dp), tint = BkColor.amber)
              }
            }
            // A blank author counts as missing, so the meta line never starts with an empty part.
            val who = review.author?.takeIf { it.isNotBlank() }
            // An unparsable date is simply left out of the meta line.
            val date = review.date?.let { runCatching { DateLabels.isoDate(it, appLanguage) }.getOrNull() }
            val meta = listOfNotNull(who, date).joinToString(" · ")
            // Unlike the header's meta line, this Text is emitted even when both parts are missing
            // and the string is empty.
            Text(meta, style = TextStyle(color = BkColor.muted, fontSize = 13.sp))
          }
          Text(review.text, style = TextStyle(color = BkColor.ink, fontSize = 15.sp, lineHeight = 21.sp))
        }
      }
    }
  }
}

// One fleet card: cover photo + name + capacity seats.
@Composable
private fun FleetCard(vehicle: OperatorProfile.Vehicle) {
  val strings = rememberStrings()
  val shape = RoundedCornerShape(BkCustomer.Radius.card)
  // The fixed 220dp width is what lets the fleet Row scroll sideways. Clipping before the
  // background makes the cover image follow the rounded corners.
  Column(
    Modifier.width(220.dp)
      .clip(shape)
      .background(BkColor.card, shape)
      .border(1.dp, BkColor.line, shape),
  ) {
    val cover = vehicle.coverUrl
    if (cover != null) {
      // At width 220dp, a 1.6 ratio makes the cover about 137.5dp tall. Cards without a cover are
      // shorter, and the Row's Top alignment lines them up along their top edges.
      RemoteImage(cover, modifier = Modifier.fillMaxWidth().aspectRatio(1.6f))
    }
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
      Text(
        vehicle.name,
        maxLines = 2,
        style = TextStyle(color = BkColor.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold),
      )
      // The seats line is left out when the count is null.
      vehicle.seats?.let {
        Text(strings.get(R.string.gara_profile_seats, it), style = TextStyle(color = BkColor.muted, fontSize = 14.sp))
      }
    }
  }
}

// Up to two upper-case initials of the name, or "BK" when there are none.
private fun initials(name: String): String {
  // The name is split on single spaces, and empty pieces are dropped, so runs of spaces do no
  // harm. For example, "  anna  maria rossi" gives "AM". An empty or all-space name falls through
  // to "BK".
  val parts = name.split(" ").filter { it.isNotBlank() }
  val s = parts.take(2).joinToString("") { it.first().toString().uppercase() }
  return if (s.isEmpty()) "BK" else s
}

// Tappable link that opens the operator's profile.
@Composable
fun ProfileLink(onClick: () -> Unit, tag: String, modifier: Modifier = Modifier) {
  // The click handling and the padding apply to this Text itself, so no extra container is needed.
  Text(
    stringResource(R.string.gara_profile_link),
    style = TextStyle(color = BkColor.azure2, fontSize = 15.sp, fontWeight = FontWeight.SemiBold),
    modifier = modifier
      .clip(RoundedCornerShape(8.dp))
      .clickable(role = Role.Button, onClick = onClick)
      .testTag(tag)
      .padding(vertical = 6.dp),
  )
}
