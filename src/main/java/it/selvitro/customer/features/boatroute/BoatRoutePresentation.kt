/*
 * Turns the boat-route API model into display strings and rows for the route screen. All text is
 * read through Strings, so labels follow its language. Titles and the subtitle come from the page
 * or summary. The duration and option pickers choose what the booking bar shows, and barLeading,
 * price and fromPrice format euro amounts through Money. The facts builders drop unknown or
 * non-positive values, and cancellationText falls back to twoLevelCancellation when the operator
 * gives no text. No function keeps state, so calls can happen in any order.
 */
package it.selvitro.customer.features.boatroute

import it.selvitro.customer.R
import it.selvitro.customer.api.BoatOption
import it.selvitro.customer.api.BoatRouteBoat
import it.selvitro.customer.api.BoatRouteDuration
import it.selvitro.customer.api.BoatRoutePage
import it.selvitro.customer.api.BoatRouteSummary
import it.selvitro.customer.api.ProductDetail
import it.selvitro.customer.app.Strings
import it.selvitro.customer.features.product.BarLeading
import it.selvitro.customer.features.product.BarPrice
import it.selvitro.customer.features.product.BoatPresentation
import it.selvitro.customer.format.DateLabels
import it.selvitro.customer.format.Money

/** View logic for the route screen, pure functions over the API model so it is testable without UI or network. */
object BoatRoutePresentation {

  /** The destination's name, or the generic sunset title when the page has none. */
  fun title(page: BoatRoutePage, s: Strings): String = page.destination?.name ?: s.get(R.string.boat_route_sunset)

  /** The destination's name, or the generic sunset title when the route has none. */
  fun title(route: BoatRouteSummary, s: Strings): String = route.destination?.name ?: s.get(R.string.boat_route_sunset)

  /** Under the screen title. */
  fun subtitle(page: BoatRoutePage, s: Strings): String = s.get(R.string.boats_options_from, page.departure.name)

  /** The duration matching [key], falling back to the cheapest duration when none matches. */
  fun selectedDuration(boat: BoatRouteBoat, key: String?): BoatRouteDuration? =
    boat.durations.firstOrNull { it.key == key } ?: boat.durations.minByOrNull { it.price }

  /** An option id matches a price id either as-is or with a `bpp:` prefix. */
  fun matches(optionId: String, priceId: String): Boolean = optionId == priceId || optionId == "bpp:$priceId"

  /** Resolves the product option a boat-shaped [ProductDetail] books: a matching [priceId] wins, defaulting to the initial pick. */
  fun option(detail: ProductDetail, priceId: String?): BoatOption? {
    val boat = detail.boat ?: return null
    // Only sellable options are searched, and a price id such as "42" matches an option "42" or
    // "bpp:42". A price id that matches nothing falls through to the initial option instead of
    // returning null.
    if (priceId != null) BoatPresentation.sellable(boat).firstOrNull { matches(it.id, priceId) }?.let { return it }
    return BoatPresentation.initialOption(boat)
  }

  /** Length, seats and speed joined into one line; null when none of them is known. */
  fun factsLine(lengthM: Double?, maxGuests: Int?, speedKnots: Double?, s: Strings): String? {
    val parts = buildList {
      // takeIf drops zero and negative values along with nulls. For example, length 12.5, guests 0
      // and speed null yield just the length part, with no separator.
      lengthM?.takeIf { it > 0 }?.let { add(s.get(R.string.boats_facts_length, BoatPresentation.number(it, s.language))) }
      maxGuests?.takeIf { it > 0 }?.let { add(s.count(it, R.string.boat_route_seats_one, R.string.boat_route_seats)) }
      speedKnots?.takeIf { it > 0 }?.let { add(s.get(R.string.boats_facts_speed, BoatPresentation.number(it, s.language))) }
    }
    // Returning null rather than an empty string lets the caller leave the line out.
    return if (parts.isEmpty()) null else parts.joinToString(" · ")
  }

  /** The facts line for a route boat. */
  fun factsLine(boat: BoatRouteBoat, s: Strings): String? = factsLine(boat.lengthM, boat.maxGuests, boat.speedKnots, s)

  /** Seats / length / speed / skipper / fuel as icon-led rows. */
  internal fun facts(boat: BoatRouteBoat, s: Strings): List<BoatPresentation.Fact> = buildList {
    // These rows run guests, length, then speed, unlike factsLine's length, seats, speed order.
    boat.maxGuests?.takeIf { it > 0 }?.let {
      add(BoatPresentation.Fact(BoatPresentation.FactIcon.GUESTS, s.count(it, R.string.boats_facts_guests_one, R.string.boats_facts_guests)))
    }
    boat.lengthM?.takeIf { it > 0 }?.let {
      add(BoatPresentation.Fact(BoatPresentation.FactIcon.LENGTH, s.get(R.string.boats_facts_length, BoatPresentation.number(it, s.language))))
    }
    boat.speedKnots?.takeIf { it > 0 }?.let {
      add(BoatPresentation.Fact(BoatPresentation.FactIcon.SPEED, s.get(R.string.boats_facts_speed, BoatPresentation.number(it, s.language))))
    }
    // Skipper and fuel rows are always added, so the list holds at least two rows even when every
    // number is unknown.
    add(BoatPresentation.Fact(BoatPresentation.FactIcon.SKIPPER, s.get(R.string.boats_facts_skipper)))
    add(BoatPresentation.Fact(BoatPresentation.FactIcon.FUEL, s.get(if (boat.fuelIncluded) R.string.boats_facts_fuel_included else R.string.boats_facts_fuel_extra)))
  }

  /**
   * The operator's own cancellation text when supplied, otherwise the two-level policy rendered from the structured
   * fields. The weather refund line is appended either way when it applies.
   */
  fun cancellationText(c: BoatRouteBoat.Cancellation, s: Strings): String {
    // Trimming first means whitespace-only operator text counts as absent and triggers the
    // structured fallback.
    val stipulated = c.text?.trim().orEmpty()
    val cancellation = stipulated.ifEmpty { twoLevelCancellation(c.freeHours, c.feePercent, s) }
    return if (c.weatherRefund) cancellation + "\n" + s.get(R.string.boat_route_weather_refund) else cancellation
  }

  /**
   * Builds a deposit sentence followed by a balance sentence that embeds the cancellation window
   * chosen below.
   */
  fun twoLevelCancellation(freeHours: Int, feePercent: Int, s: Strings): String {
    val window = when {
      // The zero-fee case is checked first, so it wins whatever freeHours holds.
      feePercent <= 0 -> s.get(R.string.boat_route_cancel_fee_zero)
      // With no free window, a fee of 100 or more uses the wording without a percentage.
      freeHours <= 0 -> if (feePercent >= 100) s.get(R.string.boat_route_cancel_none_full) else s.get(R.string.boat_route_cancel_none, feePercent)
      else -> {
        // Beyond three days, whole-day multiples are shown as days; anything else stays in hours.
        val duration = if (freeHours > 72 && freeHours % 24 == 0)
          // For example, 96 hours shows as 4 days, while 72 stays 72 hours because it is not above
          // 72, and 100 stays hours because it is not a whole day.
          s.count(freeHours / 24, R.string.boat_route_dur_days_one, R.string.boat_route_dur_days)
        else s.count(freeHours, R.string.boat_route_dur_hours_one, R.string.boat_route_dur_hours)
        if (feePercent >= 100) s.get(R.string.boat_route_cancel_hours_full, duration)
        else s.get(R.string.boat_route_cancel_hours, duration, feePercent)
      }
    }
    return s.get(R.string.boat_route_cancel_deposit) + " " + s.get(R.string.boat_route_cancel_balance, window)
  }

  /**
   * With no duration the bar offers a request instead of a price; otherwise it shows the euro
   * amount with the duration's label.
   */
  fun barLeading(duration: BoatRouteDuration?, s: Strings): BarLeading = duration
    ?.let { BarLeading.Price(BarPrice(Money.eur(it.price, s.language), it.label)) }
    ?: BarLeading.Request

  fun price(value: Double, s: Strings): String = Money.eur(value, s.language)

  /**
   * The shared "from" word is lowercased with the locale for the current language, then the
   * formatted price is appended.
   */
  fun fromPrice(value: Double, s: Strings): String = s.get(R.string.common_from).lowercase(DateLabels.javaLocale(s.language)) + " " + price(value, s)
}
