/*
 * Draws a trip's type as a tinted Material icon, centred in a box slightly larger than the glyph.
 * Both public overloads resolve a TripSymbol through TripVerticals; the trip overload does this so
 * that car rentals get their own symbol. Both then share one private composable that sizes the box
 * and draws the vector.
 */
package it.selvitro.customer.features.auth

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkColor
import it.selvitro.customer.api.TripSummary

/**
 * Renderer Material Icons dei [TripSymbol]: la materializzazione di un
 * [TripSymbol] in un glifo Material Icon resta isolata qui.
 */
@Composable
fun TripTypeIcon(
    vertical: TripSummary.Vertical,
    size: Dp = 30.dp,
    modifier: Modifier = Modifier,
    tint: Color = BkColor.Ink,
) = TripSymbolIcon(TripVerticals.symbol(vertical), size, modifier, tint)

/**
 * Overload che riceve l'intera [TripSummary] per onorare il flag
 * [TripSummary.isCarRental] e scegliere la [TripSymbol.CAR_RENTAL].
 */
@Composable
fun TripTypeIcon(
    trip: TripSummary,
    size: Dp = 30.dp,
    modifier: Modifier = Modifier,
    tint: Color = BkColor.Ink,
) = TripSymbolIcon(TripVerticals.symbol(trip), size, modifier, tint)

/**
 * Box minimo di 1.3× il glifo, centrato: il parametro [size] resta la
 * dimensione del glifo, il box allarga l'area occupata.
 */
@Composable
private fun TripSymbolIcon(
    symbol: TripSymbol,
    size: Dp,
    modifier: Modifier,
    tint: Color,
) {
    // The box minimum is 1.3 times the glyph, so the default 30.dp glyph sits in a square of at
    // least 39.dp.
    val touchTarget = size * 1.3f
    Box(
        modifier = modifier.defaultMinSize(minWidth = touchTarget, minHeight = touchTarget),
        contentAlignment = Alignment.Center,
    ) {
        // A null content description leaves the icon undescribed to accessibility services.
        Icon(symbol.vector, null, Modifier.size(size), tint)
    }
}
