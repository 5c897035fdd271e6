/*
 * Shows one error message as a full-width row: a small outlined error icon beside the text, both
 * in the danger colour, read by accessibility as one merged element and tagged for tests.
 */
package it.selvitro.customer.features.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor

/**
 * The tag defaults to "signin.error"; pass another when a screen shows more than one error line,
 * so tests can find each one.
 */
@Composable
fun AuthErrorLine(
    text: String,
    modifier: Modifier = Modifier,
    tag: String = "signin.error"
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            // Icon and text are read out as one element
            .semantics(mergeDescendants = true) {}
            .testTag(tag),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // With no content description the icon adds nothing to what is announced, so only the
        // message text is read; the 1dp top padding moves it down next to the first text line.
        Icon(
            imageVector = Icons.Outlined.ErrorOutline,
            contentDescription = null,
            modifier = Modifier
                .padding(top = 1.dp)
                .size(17.dp),
            tint = BkColor.danger
        )
        Text(
            text = text,
            style = TextStyle(color = BkColor.danger, fontSize = 15.sp)
        )
    }
}
