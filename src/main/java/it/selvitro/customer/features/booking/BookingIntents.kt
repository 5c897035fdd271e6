/*
 * Builds booking intents for products, boats and transfers, then turns an intent back into the
 * text shown for it. Each builder stamps a fresh or given id and a creation instant cut to whole
 * seconds. The line functions check whether the item is a Product or a Transfer and read only the
 * fields that case carries, returning null when a line does not apply. summaryLines chains the
 * option, when, who and vehicle lines in reading order. price chooses the booking bar's leading
 * block from the total, the starting rate or a plain request.
 */
package it.selvitro.customer.features.booking

import it.selvitro.customer.R
import it.selvitro.customer.api.BoatInfo
import it.selvitro.customer.api.BoatOption
import it.selvitro.customer.api.BookingMode
import it.selvitro.customer.api.PriceUnit
import it.selvitro.customer.api.ProductDetail
import it.selvitro.customer.api.ProductKind
import it.selvitro.customer.api.RentalDeliveryChoice
import it.selvitro.customer.api.RentalDeliveryMode
import it.selvitro.customer.api.TransferLocation
import it.selvitro.customer.api.TransferQuote
import it.selvitro.customer.api.Vehicle
import it.selvitro.customer.app.Strings
import it.selvitro.customer.features.product.BarLeading
import it.selvitro.customer.features.product.BarPrice
import it.selvitro.customer.features.product.BoatBookingModel
import it.selvitro.customer.features.product.BoatPresentation
import it.selvitro.customer.features.product.BookNowBarPrice
import it.selvitro.customer.features.product.BookingSelection
import it.selvitro.customer.format.CalendarDay
import it.selvitro.customer.format.Money

import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID

/**
 * Builds booking intents and the lines shown for them. The instant and id can be passed in
 * instead of being read from the clock or generated.
 */
internal object BookingIntents {

  /** A fresh, uppercased uuid for one intent. */
  fun newId(): String = UUID.randomUUID().toString().uppercase()

  /**
   * Keeps the total only when a selection exists and the card has a starting price, so price()
   * otherwise falls back to the rate or a request. The departure time is set only when a date was
   * selected, and nights and cleaning fee are set only for stays.
   */
  fun product(
    detail: ProductDetail,
    selection: BookingSelection?,
    total: Double?,
    now: Instant = Instant.now(),
    id: String = newId(),
    delivery: RentalDeliveryChoice? = null,
  ): BookingIntent {
    val card = detail.card
    val stay = card.kind == ProductKind.STAY
    // Truncation drops the sub-second part, so 10:00:05.789 is stored as 10:00:05.
    return BookingIntent(
      id = id,
      createdAt = now.truncatedTo(ChronoUnit.SECONDS),
      item = BookingIntent.Product(
        kind = card.kind,
        id = card.id,
        slug = card.slug,
        title = card.title,
        bookingMode = detail.bookingMode,
        priceFrom = card.priceFrom,
        priceUnit = card.priceUnit,
        date = selection?.date,
        departureTime = selection?.date?.let { detail.departureTime },
        checkIn = selection?.checkIn,
        checkOut = selection?.checkOut,
        nights = if (stay) selection?.nights else null,
        guests = selection?.guests,
        cleaningFee = if (stay) detail.stay?.cleaningFee else null,
        delivery = delivery,
      ),
      total = total?.takeIf { selection != null && card.priceFrom != null },
    )
  }

  /**
   * The chosen option's price becomes the starting rate with a fixed per-group unit, and the
   * model's total is passed through unchanged. The half-day is stored as its wire value, which
   * boatWhen matches back to an entry.
   */
  fun boat(
    model: BoatBookingModel,
    now: Instant = Instant.now(),
    id: String = newId(),
  ): BookingIntent {
    val card = model.detail.card
    val option = model.option
    val window = model.window
    val named = option.kind == BoatOption.Kind.CATALOG || option.kind == BoatOption.Kind.ROUTE
    return BookingIntent(
      id = id,
      createdAt = now.truncatedTo(ChronoUnit.SECONDS),
      item = BookingIntent.Product(
        kind = ProductKind.BOAT,
        id = card.id,
        slug = card.slug,
        title = card.title,
        bookingMode = model.detail.bookingMode,
        priceFrom = option.price.toDouble(),
        priceUnit = PriceUnit.PER_GROUP,
        date = model.availability.selectedDate,
        guests = model.guests,
        optionId = option.id,
        optionTitle = option.title,
        halfDay = model.chosenHalfDay?.wire,
        windowStart = window?.start,
        windowEnd = window?.end,
        // Only catalog and route options carry a duration label.
        durationLabel = if (named) BoatPresentation.clean(option.durationLabel) else null,
        confirmWithinHours = model.confirmWithinHours,
      ),
      total = model.total,
    )
  }

  /**
   * Date and time are stored as the strings given, and the quote supplies the deposit, balance and
   * total.
   */
  fun transfer(
    from: TransferLocation,
    to: TransferLocation,
    date: String,
    time: String,
    passengers: Int,
    largeLuggage: Boolean,
    vehicle: Vehicle,
    quote: TransferQuote,
    now: Instant = Instant.now(),
    id: String = newId(),
  ): BookingIntent =
    BookingIntent(
      id = id,
      createdAt = now.truncatedTo(ChronoUnit.SECONDS),
      item = BookingIntent.Transfer(
        fromSlug = from.slug,
        fromName = from.name,
        toSlug = to.slug,
        toName = to.name,
        date = date,
        time = time,
        passengers = passengers,
        largeLuggage = largeLuggage,
        vehicle = vehicle,
        deposit = quote.deposit,
        balance = quote.balance,
      ),
      total = quote.total,
    )

  /** The card's name as it should read for whatever was requested. */
  fun title(intent: BookingIntent): String {
    // A transfer has no product title, so its origin and destination names are joined with an
    // arrow.
    return when (val item = intent.item) {
      is BookingIntent.Product -> item.title
      is BookingIntent.Transfer -> "${item.fromName} → ${item.toName}"
    }
  }

  /** Delivery mode, place, address and fee of a rental, skipping blank parts; null without a delivery. */
  fun deliveryLine(intent: BookingIntent, strings: Strings): String? {
    // Only a product that carries a delivery choice yields a line.
    val delivery = (intent.item as? BookingIntent.Product)?.delivery ?: return null
    val mode = strings.get(
      if (delivery.mode == RentalDeliveryMode.DELIVERY_RETURN) {
        R.string.rental_delivery_return
      } else {
        R.string.rental_delivery_delivery
      },
    )
    // A positive price is shown as a surcharge, for example 15.0 becomes "+ " followed by the euro
    // amount. Zero or a negative price shows the free label instead.
    val fee = if (delivery.price > 0.0) {
      "+ ${Money.eur(delivery.price, strings.language)}"
    } else {
      strings.get(R.string.rental_delivery_free)
    }
    // Blank parts are dropped before joining, so an empty address leaves mode · place · fee.
    return listOf(mode, delivery.place, delivery.address, fee).filter { it.isNotBlank() }.joinToString(" · ")
  }

  /**
   * The boat option chosen — title first, size (clean, maybe absent) second.
   * Null for everything that picked no boat option.
   */
  fun optionLine(intent: BookingIntent): String? {
    val boat = intent.item as? BookingIntent.Product ?: return null
    // Non-boat products never get an option line, even if they somehow carry an option title.
    if (boat.kind != ProductKind.BOAT) return null
    val option = BoatPresentation.clean(boat.optionTitle) ?: return null
    // The duration label is appended only when cleaning it leaves a value.
    return listOfNotNull(option, BoatPresentation.clean(boat.durationLabel)).joinToString(" · ")
  }

  /** The confirmation note for boats that state a reply time, the generic message otherwise. */
  fun message(intent: BookingIntent, strings: Strings): String {
    val product = intent.item as? BookingIntent.Product
    val confirmWithinHours = product?.confirmWithinHours
    // The count form is chosen from the hours, so 1 uses the singular resource and other numbers
    // use the plural one.
    if (product?.kind == ProductKind.BOAT && confirmWithinHours != null) {
      return strings.count(confirmWithinHours, R.string.boats_intent_confirm_note_one, R.string.boats_intent_confirm_note)
    }
    return strings.get(R.string.booking_intent_message)
  }

  /**
   * Boats use boatWhen, and stays need both a check-out that parses as a calendar day and a night
   * count, or they get no line. Other products show day and departure time. A transfer falls back
   * to its raw time string when no day text can be built.
   */
  fun whenLine(intent: BookingIntent, strings: Strings): String? =
    when (val item = intent.item) {
      is BookingIntent.Product ->
        if (item.kind == ProductKind.BOAT) {
          boatWhen(item, strings)
        } else if (item.kind == ProductKind.STAY) {
          val nights = item.nights
          val checkOut = item.checkOut
          if (checkOut != null && CalendarDay.parse(checkOut) != null && nights != null) {
            SelectionCopy.stay(item.checkIn, checkOut, nights, strings)
          } else {
            null
          }
        } else {
          SelectionCopy.dayAndTime(item.date, item.departureTime, strings)
        }
      is BookingIntent.Transfer ->
        SelectionCopy.dayAndTime(item.date, item.time, strings) ?: item.time
    }

  /** The day, followed by the chosen half-day or the time window when one is known. */
  private fun boatWhen(item: BookingIntent.Product, strings: Strings): String? {
    // Without a readable day the whole line is null, even when a window is known.
    val day = SelectionCopy.dayAndTime(item.date, null, strings) ?: return null
    val start = item.windowStart
    val end = item.windowEnd
    // A window is shown only when both ends are present. Otherwise the day stands alone.
    if (start == null || end == null) return day
    val window = BoatInfo.Window(start, end)
    // An unknown or null half-day value leaves portion null, so the formatted window is shown
    // instead of a half-day label.
    val portion = BoatBookingModel.HalfDay.entries.firstOrNull { it.wire == item.halfDay }
      ?.let { BoatBookingModel.halfDayLabel(it, window, strings) }
    return "$day · ${portion ?: BoatBookingModel.window(window, strings)}"
  }

  /**
   * Null guests give no line. Stays and boats count guests, other products count participants, and
   * transfers show passengers with their luggage flag.
   */
  fun whoLine(intent: BookingIntent, strings: Strings): String? =
    when (val item = intent.item) {
      is BookingIntent.Product -> {
        val guests = item.guests
        when {
          guests == null -> null
          item.kind == ProductKind.STAY || item.kind == ProductKind.BOAT -> SelectionCopy.guests(guests, strings)
          else -> SelectionCopy.participants(guests, strings)
        }
      }
      is BookingIntent.Transfer ->
        SelectionCopy.passengersAndLuggage(item.passengers, item.largeLuggage, strings)
    }

  /**
   * Only transfers carry a vehicle, so every product yields null.
   */
  fun vehicleLine(intent: BookingIntent, strings: Strings): String? =
    (intent.item as? BookingIntent.Transfer)?.let { SelectionCopy.vehicle(it.vehicle, strings) }

  /** Option, when, who and vehicle lines in reading order, skipping those that are absent. */
  fun summaryLines(intent: BookingIntent, strings: Strings): List<String> =
    listOfNotNull(optionLine(intent), whenLine(intent, strings), whoLine(intent, strings), vehicleLine(intent, strings))

  /**
   * The booking bar's leading block for a request handoff: the total when known, otherwise the
   * starting rate, otherwise a request.
   */
  fun price(intent: BookingIntent, strings: Strings): BarLeading {
    // Boats take the total, then the starting rate, and always use the per-group caption.
    // Request-mode products that are not stays go straight to a request.
    val fromTotal = intent.total
    return when (val item = intent.item) {
      is BookingIntent.Product -> when {
        item.kind == ProductKind.BOAT -> {
          // Prefer the total, then the rate, else a request.
          val amount = fromTotal ?: item.priceFrom ?: return BarLeading.Request
          BarLeading.Price(
            BarPrice(Money.eurExact(amount, strings.language), strings.get(R.string.boats_per_group)),
          )
        }
        // Request-only products other than stays show no price.
        item.bookingMode == BookingMode.REQUEST && item.kind != ProductKind.STAY -> BarLeading.Request
        else -> {
          // A known total is shown exactly, with a caption that depends on the product kind.
          val amount = fromTotal
          if (amount != null) {
            BarLeading.Price(
              BarPrice(
                Money.eurExact(amount, strings.language),
                when (item.kind) {
                  // A stay without a night count is captioned as 0 nights.
                  ProductKind.STAY -> BookNowBarPrice.stayCaption(item.nights ?: 0, item.cleaningFee, strings)
                  // A tour not priced per group counts participants.
                  ProductKind.TOUR -> if (item.priceUnit == PriceUnit.PER_GROUP) {
                    // Missing guests default to 1 for the caption.
                    BookNowBarPrice.guestsCaption(item.priceUnit, item.guests ?: 1, strings)
                  } else {
                    SelectionCopy.forParticipants(item.guests ?: 1, strings)
                  }
                  else -> BookNowBarPrice.guestsCaption(item.priceUnit, item.guests ?: 1, strings)
                },
              ),
            )
          } else if (item.priceFrom != null) {
            // With no total, the starting rate is shown using its own price unit.
            BarLeading.Price(BookNowBarPrice.fromPrice(item.priceFrom.toDouble(), item.priceUnit, strings))
          } else {
            BarLeading.Request
          }
        }
      }
      // A transfer is priced per car.
      is BookingIntent.Transfer -> if (fromTotal != null) {
        // The per-car caption is used whatever the passenger count.
        BarLeading.Price(BarPrice(Money.eurExact(fromTotal, strings.language), strings.get(R.string.common_per_car)))
      } else {
        BarLeading.Request
      }
    }
  }
}
