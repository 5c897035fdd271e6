/*
 * Provides two private styling pieces for a tour request sheet: a muted section label and a
 * bordered card container. Both draw colors from BkColor, and the card also takes its radius and
 * horizontal spacing from BkCustomer.
 */
package it.selvitro.customer.features.product

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor
import it.selvitro.customer.design.BkCustomer

/**
 * Small uppercase section label, exposed to accessibility services as a heading.
 */
@Suppress("DEPRECATION")
@Composable
private fun Label(text: String) {
    // The text is uppercased when drawn, so callers pass normal case: "Date" is shown as "DATE".
    Text(
        text = text.uppercase(),
        style = TextStyle(
            color = BkColor.muted, fontSize = 12.sp, fontWeight = FontWeight.Bold,
            letterSpacing = 0.8.sp,
        ),
        modifier = Modifier.semantics { heading() },
    )
}

/**
 * Full-width rounded card with a thin border that wraps its content in a box.
 */
@Composable
private fun SheetCard(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // One shape object is reused by both background and border so the fill and the outline have
    // identical corners.
    val shape = RoundedCornerShape(BkCustomer.Radius.card)
    // The caller's modifier comes first, and padding is applied after background and border, so
    // the spacing sits inside the outline around the content.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(BkColor.card, shape)
            .border(1.dp, BkColor.line, shape)
            .padding(horizontal = BkCustomer.Spacing.m, vertical = 12.dp),
        content = { content() },
    )
}
