/*
 * Renders the first step of a tour request: a hero image 40% of the screen tall, a card for
 * choosing the day and group size, and trust rows under it, with a bottom bar pinned below.
 * Everything reads and writes the shared TourRequestModel: the day chips, the calendar link, the
 * experience times and the seat stepper all change it, and the screen rereads it when it
 * recomposes. The scrolling Column takes weight 1, so the bottom bar always stays visible under
 * it. Back navigation goes through the hero and forward navigation through the bottom bar content.
 */
package it.selvitro.customer.features.product

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.EventAvailable
import androidx.compose.material.icons.outlined.Group
import androidx.compose.material.icons.outlined.HeadsetMic
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.customer.R
import it.selvitro.customer.app.LocalAppGraph
import it.selvitro.customer.app.Strings
import it.selvitro.customer.features.form.FormBottomBar
import it.selvitro.customer.features.form.FormCard
import it.selvitro.customer.features.form.FormColors
import it.selvitro.customer.features.form.FormDivider
import it.selvitro.customer.features.form.FormHero
import it.selvitro.customer.features.form.FormLabel
import it.selvitro.customer.features.form.FormLink
import it.selvitro.customer.features.form.FormStepHeader
import it.selvitro.customer.features.form.RatingPill
import it.selvitro.customer.features.form.TourFormRules
import it.selvitro.customer.features.form.TrustRow
import it.selvitro.customer.format.CalendarDay
import it.selvitro.customer.format.DateLabels
import java.time.YearMonth
import java.util.Locale

/** Quando: hero 40% + riquadri Quando/Gruppo + trust. */
@Composable
private fun WhenStep(model: TourRequestModel, strings: Strings, onBack: () -> Unit, onNext: () -> Unit) {
    val graph = LocalAppGraph.current
    val scope = rememberCoroutineScope()
    val detail = model.detail
    // `state` is the same object as `model`, so either name reads the same fields.
    val state = model
    // A screen 800dp tall gives a hero 320dp tall.
    val heroHeight = (LocalConfiguration.current.screenHeightDp * 0.4f).dp
    Column(Modifier.fillMaxSize()) {
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            val r = detail.card.rating
            // A null review count counts as zero, which hides the rating pill even when a rating
            // exists.
            val reviewCount = detail.card.reviewCount ?: 0
            // La pillola del rating compare solo con un voto e almeno una recensione.
            val ratingPill: (@Composable BoxScope.() -> Unit)? =
                if (r != null && reviewCount > 0) {
                    { RatingPill(ratingText(r, reviewCount, strings)) }
                } else {
                    null
                }
            // Arguments are passed by position; `ratingPill` is null when no pill should be drawn.
            FormHero(
                null,
                heroUrl(detail),
                heroHeight,
                onBack,
                {
                    FormStepHeader(1, stringResource(R.string.form_tour_s1), centered = true, subtitle = detail.card.title)
                },
                ratingPill,
            )
            // The negative y offset pulls the cards 28dp up so they overlap the lower edge of the
            // hero.
            Column(
                Modifier.fillMaxWidth().offset(y = (-28).dp).padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp),
            ) {
                // Riquadro Quando
                FormCard(padding = 18.dp) {
                    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                        FormLabel(Icons.Outlined.CalendarMonth, stringResource(R.string.form_tour_day)) {
                            // Each tap flips `calendarOpen`, so a second tap closes the month grid
                            // again.
                            FormLink(
                                stringResource(R.string.form_tour_other_dates),
                                "tourRequest.otherDate",
                            ) { model.calendarOpen = !model.calendarOpen }
                        }
                        // Strip di 5 giorni; `isToday` indica il giorno di oggi.
                        val days = TourFormRules.fiveDays(model.strip) { it.isToday }
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Each chip takes an equal weight, so the strip days share the row
                            // width evenly.
                            days.forEach { DayChip(model, it, strings, Modifier.weight(1f)) }
                        }
                        // "Month Year" centrato.
                        (state.date ?: days.firstOrNull()?.date)?.let { CalendarDay.parse(it) }?.let { day ->
                            val raw = DateLabels.monthYear(YearMonth.from(day), strings.language)
                            // Month names in some languages start lowercase, so the first
                            // character is uppercased with Locale.ROOT, e.g. "marzo" becomes
                            // "Marzo".
                            val month = raw.replaceFirstChar { it.uppercase(Locale.ROOT) }
                            Text(
                                month,
                                textAlign = TextAlign.Center,
                                modifier = Modifier.fillMaxWidth(),
                                style = TextStyle(color = FormColors.grey, fontSize = 14.sp),
                            )
                        }
                        // The month grid appears only while `calendarOpen` is true, which the
                        // "other dates" link toggles.
                        if (state.calendarOpen) {
                            MonthGrid(model, strings)
                        }
                        // The time slots show only when an experience is attached to the request.
                        if (state.experience != null) {
                            // `remember` keeps the same callback across recompositions and builds
                            // a new one only when scope, model or graph changes, so
                            // ExperienceTimes receives a stable lambda.
                            val expChanged: (List<String>) -> Unit = remember(scope, model, graph) { { times ->
                                experienceTimesChanged(scope, model, graph, times)
                            } }
                            ExperienceTimes(model, strings, expChanged)
                        }
                        FormDivider()

                        // Riquadro Gruppo (stepper 1 … max).
                        FormLabel(Icons.Outlined.Group, stringResource(R.string.form_tour_people))
                        // The ncc passenger label is used when `model.ncc` is set; the same text
                        // also goes to the stepper as its label.
                        val paxLabel = stringResource(if (model.ncc != null) R.string.tours_ncc_passengers else R.string.form_tour_participants)
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                paxLabel,
                                style = TextStyle(color = FormColors.navy, fontSize = 18.sp, fontWeight = FontWeight.Bold),
                                modifier = Modifier.weight(1f),
                            )
                            // The stepper is limited to 1..seatsMax, so the seat count stays at
                            // one or more and never goes above `seatsMax`.
                            CountStepper(
                                value = model.seats,
                                range = 1..model.seatsMax,
                                onChange = seatsChanged(model),
                                label = paxLabel,
                                testTag = "tourRequest.seats",
                            )
                        }
                        // The child discount line shows only for a positive discount; a null or
                        // zero value leaves it out.
                        detail.childDiscount?.takeIf { it > 0.0 }?.let { d ->
                            Text(
                                strings.get(R.string.tours_short_children, percent(d)),
                                modifier = Modifier.testTag("tourRequest.children"),
                                style = TextStyle(color = FormColors.ok, fontSize = 13.sp, fontWeight = FontWeight.SemiBold),
                            )
                        }
                    }
                }
                // Trust block fuori dalla card.
                Column(
                    Modifier.padding(horizontal = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // The cancel-deposit and support rows always show. The max-people row between
                    // them uses the tour's `maxGuests` and falls back to the operator card's
                    // value. It is skipped when both are null or the value is not positive.
                    TrustRow(Icons.Outlined.EventAvailable, stringResource(R.string.form_tour_cancel_deposit))
                    (detail.maxGuests ?: model.operatorCard?.maxGuests)?.takeIf { it > 0 }?.let { g ->
                        TrustRow(Icons.Outlined.Group, stringResource(R.string.form_tour_max_people, g))
                    }
                    TrustRow(Icons.Outlined.HeadsetMic, stringResource(R.string.form_trust_support))
                }
            }
        }
        // The bottom bar sits outside the scrolling Column, so it stays fixed while the content
        // scrolls, and it receives `onNext` to move to the next step.
        FormBottomBar { bottomBarContent(model, onNext, detail, strings) }
    }
}
