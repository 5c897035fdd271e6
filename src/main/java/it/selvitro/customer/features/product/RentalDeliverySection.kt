/*
 * Renders the rental delivery picker: a choice between pickup, delivery, and delivery with return,
 * then, for the two delivery modes, a list of zones with prices and an address field. Every
 * composable here reads and writes one shared RentalDeliveryState. Mode rows call state.select,
 * zone rows assign state.zoneId, and the text field assigns state.address, so the UI redraws from
 * those values. Prices come from RentalDeliveryRules: minPrice gives each mode's "from" label, and
 * price gives each zone's amount under the current mode.
 */
package it.selvitro.customer.features.product

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.LocalShipping
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material.icons.outlined.Store
import androidx.compose.material.icons.outlined.Sync
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import it.selvitro.core.design.BkColor
import it.selvitro.customer.R
import it.selvitro.customer.api.RentalDeliveryMode
import it.selvitro.customer.api.RentalDeliveryRules
import it.selvitro.customer.design.BkCustomer
import it.selvitro.customer.design.LocalAppLanguage
import it.selvitro.customer.format.Money

@Composable
fun RentalDeliverySection(state: RentalDeliveryState, underWhere: Boolean = false) {
    // With no options nothing is drawn, not even the section title, so callers can pass an empty
    // state without checking it first.
    if (state.options.isEmpty()) return
    // The underWhere form skips the ProductSection title and wrapper, pulls the choices up by 8dp
    // and drops the delivery notes; the other form nests the same choices under a titled section.
    if (underWhere) DeliveryChoices(state, underWhere = true, Modifier.offset(y = (-8).dp).testTag("rentalDelivery.choice"))
    else ProductSection(stringResource(R.string.rental_delivery_title)) { DeliveryChoices(state, underWhere = false) }
}

@Composable
private fun DeliveryChoices(state: RentalDeliveryState, underWhere: Boolean, modifier: Modifier = Modifier) {
    // Read once and passed down, so mode labels and zone prices are formatted in the same app
    // language.
    val language = LocalAppLanguage.current
    Column(modifier.padding(horizontal = BkCustomer.Spacing.page), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        ModeRow(state, RentalDeliveryMode.PICKUP, Icons.Outlined.Store, R.string.rental_delivery_pickup, null, language)
        // The explanatory note appears only in the full section form; when underWhere is true the
        // row shows just its title and price.
        ModeRow(state, RentalDeliveryMode.DELIVERY, Icons.Outlined.LocalShipping, R.string.rental_delivery_delivery, if (underWhere) null else R.string.rental_delivery_delivery_note, language)
        ModeRow(state, RentalDeliveryMode.DELIVERY_RETURN, Icons.Outlined.Sync, R.string.rental_delivery_return, if (underWhere) null else R.string.rental_delivery_return_note, language)

        // The zone list and address field exist only for the two delivery modes; in this code,
        // choosing pickup hides them but does not clear state.zoneId or state.address.
        if (state.mode != RentalDeliveryMode.PICKUP) {
            Text(stringResource(R.string.rental_delivery_place), style = TextStyle(color = BkColor.muted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold))
            for (option in state.options) {
                // Selection is matched by zoneId, so options sharing a zoneId would all show as
                // selected.
                val selected = state.zoneId == option.zoneId
                // The amount depends on both the zone and the current mode, so switching between
                // DELIVERY and DELIVERY_RETURN can change every row's price.
                val amount = RentalDeliveryRules.price(option, state.mode)
                // A tap sets zoneId directly and leaves the mode alone. The test tag uses
                // placeSlug, or zoneId when placeSlug is null.
                Row(Modifier.fillMaxWidth().clickable { state.zoneId = option.zoneId }.padding(vertical = 8.dp)
                    .semantics { this.selected = selected }
                    .testTag("rentalDelivery.zone.${option.placeSlug ?: option.zoneId}"), verticalAlignment = Alignment.CenterVertically) {
                    Icon(if (selected) Icons.Outlined.CheckCircle else Icons.Outlined.Place, null, modifier = Modifier.size(20.dp), tint = if (selected) BkColor.ink else BkColor.muted)
                    Spacer(Modifier.width(10.dp))
                    Text(option.name, Modifier.weight(1f), style = TextStyle(color = BkColor.ink, fontSize = 15.sp, fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal))
                    // Any amount of zero or less shows the free label; for example 0.0 gives the
                    // free text, while 12.5 gives "+ " followed by Money.eur's formatting of 12.5.
                    Text(if (amount > 0.0) "+ ${Money.eur(amount, language)}" else stringResource(R.string.rental_delivery_free), style = TextStyle(color = BkColor.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold))
                }
            }
            Text(stringResource(R.string.rental_delivery_address), style = TextStyle(color = BkColor.muted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold))
            // Red styling needs both flags, so a missing address is not marked until
            // showAddressError is set.
            val invalid = state.showAddressError && state.needsAddress
            // The field holds no text of its own; each keystroke is written to state.address, and
            // the placeholder is drawn under the field only while that value is empty.
            BasicTextField(
                value = state.address,
                onValueChange = { state.address = it },
                modifier = Modifier.fillMaxWidth()
                    .background(BkColor.card, RoundedCornerShape(10.dp))
                    .border(1.dp, if (invalid) BkColor.danger else BkColor.line, RoundedCornerShape(10.dp))
                    .padding(12.dp)
                    .testTag("rentalDelivery.address"),
                textStyle = TextStyle(color = BkColor.ink, fontSize = 16.sp),
                singleLine = true,
                decorationBox = { inner ->
                    if (state.address.isEmpty()) Text(stringResource(R.string.rental_delivery_address_placeholder), style = TextStyle(color = BkColor.muted, fontSize = 16.sp))
                    inner()
                },
            )
            // The error line appears under the same condition as the red border, so the two always
            // show together.
            if (invalid) Text(stringResource(R.string.rental_delivery_address_required), Modifier.testTag("rentalDelivery.addressError"), style = TextStyle(color = BkColor.danger, fontSize = 13.sp))
            Text(stringResource(R.string.rental_delivery_total_note), style = TextStyle(color = BkColor.muted, fontSize = 13.sp))
        }
    }
}

/**
 * The row draws one delivery mode as a selectable card, using its icon, title, optional note and a
 * price label built from the lowest price for that mode.
 */
@Composable
private fun ModeRow(
    state: RentalDeliveryState,
    mode: RentalDeliveryMode,
    icon: ImageVector,
    title: Int,
    note: Int?,
    language: String
) {
    val selected = state.mode == mode
    // This is computed for every mode, but for PICKUP the label below ignores it.
    val from = RentalDeliveryRules.minPrice(state.options, mode)
    Row(Modifier.fillMaxWidth()
        .background(if (selected) BkColor.card2 else BkColor.screen, RoundedCornerShape(12.dp))
        .border(1.dp, if (selected) BkColor.ink.copy(alpha = 0.35f) else BkColor.line, RoundedCornerShape(12.dp))
        .clickable { state.select(mode) }
        .padding(12.dp)
        .semantics { this.selected = selected }
        .testTag("rentalDelivery.mode.${mode.wire}"), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, modifier = Modifier.size(22.dp), tint = if (selected) BkColor.ink else BkColor.muted)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(stringResource(title), style = TextStyle(color = BkColor.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold))
            if (note != null) Text(stringResource(note), style = TextStyle(color = BkColor.muted, fontSize = 13.sp))
        }
        // PICKUP always shows the free label. The other modes show it only when the minimum is
        // exactly 0.0; otherwise they show the "from" text, for example a minimum of 5.0 formatted
        // by Money.eur.
        Text(
            if (mode == RentalDeliveryMode.PICKUP || from == 0.0) stringResource(R.string.rental_delivery_free) else stringResource(R.string.rental_delivery_from, Money.eur(from, language)),
            style = TextStyle(color = if (selected) BkColor.ink else BkColor.muted, fontSize = 14.sp, fontWeight = FontWeight.SemiBold),
        )
    }
}
