/*
 * Draws one labeled single-line text input for the transfer contact sheet. The caller owns the
 * text: the field shows value and reports each edit through onChange, so the caller must write the
 * new text back into its state or typing has no visible effect. The label also serves as the
 * accessibility description, and tag identifies the field in UI tests.
 */
package it.selvitro.customer.features.transfer

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor
import it.selvitro.customer.design.BkCustomer

/// Token-styled live text field with an uppercase label and an optional
/// placeholder shown while the value is empty.
@Composable
internal fun TransferField(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    tag: String,
    keyboard: KeyboardOptions,
    placeholder: String? = null,
) {
    // One shape feeds both background and border so the fill and outline corners match.
    val shape = RoundedCornerShape(BkCustomer.Radius.tile)
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The label is uppercased only for display; the contentDescription below keeps the
        // original casing.
        Text(
            text = label.uppercase(),
            style = TextStyle(
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.8.sp,
                color = BkColor.muted,
            ),
        )
        // Background and border come before padding in the modifier chain, so they cover the full
        // field while padding only insets the text; heightIn keeps the field at least 48dp tall.
        BasicTextField(
            value = value,
            onValueChange = onChange,
            singleLine = true,
            textStyle = TextStyle(fontSize = 16.sp, color = BkColor.ink),
            keyboardOptions = keyboard,
            cursorBrush = SolidColor(BkColor.azure),
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .background(BkColor.card, shape)
                .border(1.dp, BkColor.line2, shape)
                .padding(horizontal = BkCustomer.Spacing.M)
                .semantics { contentDescription = label }
                .testTag(tag),
            decorationBox = { inner ->
                Box(contentAlignment = Alignment.CenterStart, modifier = Modifier.padding(vertical = 14.dp)) {
                    // Shows only while value is exactly empty, so a single space hides it; it sits
                    // under inner() in the same Box, so the cursor draws over it.
                    if (value.isEmpty() && placeholder != null) {
                        Text(
                            placeholder,
                            style = TextStyle(fontSize = 16.sp, color = BkColor.faint),
                        )
                    }
                    // Draws the editable text itself; a decorationBox that skips this call shows
                    // no typed input.
                    inner()
                }
            },
        )
    }
}
