/*
 * Draws a single-line search input as a rounded field with a leading search icon. A placeholder
 * shows only while the query is empty, and a clear button shows only while it is not. The text is
 * hoisted: the field shows the given query and reports each edit through onQueryChange, so the
 * caller must pass the new value back for typing to appear. Focus comes in as a parameter rather
 * than being observed here, so the border changes only when the caller tracks focus and passes it.
 */
package it.selvitro.customer.features.search

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkRadius
import it.selvitro.customer.R
import it.selvitro.customer.design.BkCustomer
import it.selvitro.customer.design.FitText

/**
 * The keyboard's Search key calls onSearch. The clear button only calls onClear, so the caller
 * decides what the query becomes.
 */
@Composable
private fun SearchField(
    query: String,
    focused: Boolean,
    onQueryChange: (String) -> Unit,
    onClear: () -> Unit,
    onSearch: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // One shape is shared by clip, background and border, so the fill and the outline have the
    // same corners.
    val shape = RoundedCornerShape(BkRadius.field)
    // This is resolved in composable scope because the semantics lambda below is not composable
    // and cannot call stringResource.
    val clearLabel = stringResource(R.string.common_clear)
    // Autocorrect and auto-capitalization are off, so onQueryChange receives the query exactly as
    // typed.
    BasicTextField(
        value = query,
        onValueChange = onQueryChange,
        singleLine = true,
        cursorBrush = SolidColor(BkColor.azure),
        keyboardOptions = KeyboardOptions(
            capitalization = KeyboardCapitalization.None,
            autoCorrectEnabled = false,
            imeAction = ImeAction.Search,
        ),
        keyboardActions = KeyboardActions(onSearch = { onSearch() }),
        textStyle = TextStyle(fontSize = 17.sp, color = BkColor.ink),
        modifier = modifier
            .fillMaxWidth()
            .testTag("search.field"),
    ) { innerTextField ->
        // Focus is shown as a stronger border.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            modifier = Modifier
                .fillMaxWidth()
                .defaultMinSize(minHeight = 48.dp)
                .clip(shape)
                .background(BkColor.card, shape)
                .border(
                    width = if (focused) 1.5.dp else 1.dp,
                    color = if (focused) BkColor.azure else BkColor.line2,
                    shape = shape,
                )
                .padding(start = BkCustomer.Spacing.L, end = 4.dp),
        ) {
            // The search icon is decorative, and its null contentDescription keeps it out of
            // accessibility output.
            Icon(
                Icons.Outlined.Search,
                contentDescription = null,
                tint = BkColor.ink,
                modifier = Modifier.size(20.dp),
            )
            // Weight 1f gives this area all the width left after the icon and the optional clear
            // button. The placeholder and the editable text share this Box, so the placeholder
            // sits where typed text begins.
            Box(
                modifier = Modifier.weight(1f).padding(vertical = 12.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                // The placeholder vanishes as soon as the first character arrives, because the
                // condition is tested against the hoisted query.
                if (query.isEmpty()) {
                    FitText(
                        text = AnnotatedString(stringResource(R.string.explore_search_placeholder)),
                        style = TextStyle(fontSize = 17.sp, color = BkColor.muted),
                        minScale = 0.75f,
                    )
                }
                // innerTextField draws the editable text and cursor and is called once per
                // decoration. It is drawn after the placeholder, so it sits above it.
                innerTextField()
            }
            // There is nothing to clear while the query is empty, so the button is left out
            // entirely.
            if (query.isNotEmpty()) {
                // The icon has no description, so the accessibility label goes on this clickable
                // box. That makes screen readers announce the whole touch target as one button.
                Box(
                    contentAlignment = Alignment.Center,
                    modifier = Modifier
                        .size(40.dp, BkCustomer.Size.minTouch)
                        .clickable(role = Role.Button, onClick = onClear)
                        .semantics { contentDescription = clearLabel }
                        .testTag("search.clear"),
                ) {
                    // A 22dp icon sits centred in a box 40dp wide, so taps near the icon still
                    // land on the button.
                    Icon(
                        Icons.Filled.Cancel,
                        contentDescription = null,
                        tint = BkColor.faint,
                        modifier = Modifier.size(22.dp),
                    )
                }
            }
        }
    }
}
