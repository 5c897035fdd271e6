/*
 * Renders the time-choice part of a tour request for an experience, reading everything from a
 * TourRequestModel and writing back only through selectSlot or the reload callback. A failed load
 * shows an error with a tappable retry that hands the experience's current days to reload. Then,
 * for the selected day, it shows either a request-only notice or a scrolling row of slot pills.
 * Whether a pill can be tapped comes from each slot's canSell check against the experience mode
 * and the model's seat count, so a change in seats re-evaluates every pill.
 */
package it.selvitro.customer.features.product

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor
import it.selvitro.customer.R
import it.selvitro.customer.api.ExperienceMode
import it.selvitro.customer.app.Strings
import it.selvitro.customer.design.BkCustomer

// Experience time picker: the error and retry text, the request-only notice, and the
// row of time slots for the selected day.
@Composable
internal fun ExperienceTimes(
    model: TourRequestModel,
    strings: Strings,
    reload: (times: List<String>) -> Unit
) {
    // Nothing renders without an experience or its mode, because mode is needed later for each
    // slot's canSell check and for the shared-seat label.
    val experience = model.experience ?: return
    val mode = experience.mode ?: return

    // The error block does not return, so a day's slots can still appear beneath it when a day is
    // selected.
    if (model.experienceLoadFailed) {
        Column(
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = stringResource(R.string.tours_exp_days_error),
                style = TextStyle(color = BkCustomer.Colors.dangerInk, fontSize = 14.sp)
            )
            // Retry reads model.experience again at click time and falls back to an empty list
            // when days is null, so reload may receive no days at all.
            Text(
                text = stringResource(R.string.tours_exp_retry),
                style = TextStyle(
                    color = BkColor.azure2,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold
                ),
                modifier = Modifier
                    .clickable { reload(model.experience?.days ?: emptyList()) }
                    .testTag("tourRequest.experience.retry")
            )
        }
    }

    // Without a selected day, only the error block, if any, is shown.
    val selectedDay = model.selectedDay ?: return

    // An unconfigured day skips the slot row entirely and shows only the request-only notice.
    if (!selectedDay.configured) {
        Text(
            text = stringResource(R.string.tours_exp_request_only),
            modifier = Modifier.testTag("tourRequest.experience.requestOnly"),
            style = TextStyle(color = BkColor.muted, fontSize = 14.sp)
        )
    } else {
        Column(
            verticalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.s),
            horizontalAlignment = Alignment.Start
        ) {
            Label(stringResource(R.string.tours_exp_time))
            Row(
                // Overflow scrolls instead of wrapping onto a second line.
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                selectedDay.slots.forEach { slot ->
                    val time = slot.time
                    // Selection is matched by comparing the slot's time string with model.time,
                    // not by slot identity.
                    val selected = time == model.time
                    // An unsellable slot still gets a pill, but its click is disabled and it is
                    // drawn at 45% opacity.
                    val canSell = slot.canSell(mode, model.seats)
                    Pill(
                        selected = selected,
                        modifier = Modifier
                            .clickable(enabled = canSell) { model.selectSlot(slot) }
                            .alpha(if (canSell) 1f else 0.45f)
                            .testTag("tourRequest.time.$time")
                    ) {
                        // A slot with a null time shows an empty label, and its test tag ends in
                        // "null".
                        Text(
                            text = time ?: "",
                            style = TextStyle(
                                color = if (selected) Color.White else BkColor.ink,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Bold
                            )
                        )
                        // Shared slots show the seats left, or "full" when the slot can't be sold.
                        if (mode == ExperienceMode.SHARED) {
                            Text(
                                text = if (canSell) {
                                    // The seats-left count appears only for sellable shared slots.
                                    // Otherwise the short "full" string replaces it, whatever
                                    // sharedLeft holds.
                                    strings.get(R.string.tours_exp_seats_left, slot.sharedLeft)
                                } else {
                                    strings.get(R.string.tours_short_full)
                                },
                                style = TextStyle(
                                    color = if (selected) Color.White.copy(alpha = 0.85f)
                                    else BkColor.muted,
                                    fontSize = 11.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            )
                        }
                    }
                }
            }
        }
    }
}
