/*
 * A short message that slides in at the bottom of a screen in one of three tones and goes away by
 * itself after a few seconds, or at once when tapped. The screen keeps the message in its own
 * state and clears it in onDismiss.
 */
package it.selvitro.core.design

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/** The tone of a toast or chip: success, warning or error. */
enum class BkChipTone { Ok, Amber, Danger }

/** One toast message and its tone. */
data class BkToastData(val text: String, val tone: BkChipTone)

/** How long a toast stays before it dismisses itself. */
private const val TOAST_MILLIS = 3500L

/**
 * Shows [data] as a toast while it is non-null. It calls [onDismiss] after a few seconds or on a
 * tap; a new message restarts the timer.
 */
@Composable
fun BkToast(
    data: BkToastData?,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val dismiss by rememberUpdatedState(onDismiss)
    // The last non-null message is kept so the exit animation still has text to show.
    val holder = remember { arrayOfNulls<BkToastData>(1) }
    if (data != null) holder[0] = data
    LaunchedEffect(data) {
        if (data != null) {
            delay(TOAST_MILLIS)
            dismiss()
        }
    }
    AnimatedVisibility(
        visible = data != null,
        modifier = modifier,
        enter = fadeIn() + slideInVertically { it / 2 },
        exit = fadeOut() + slideOutVertically { it / 2 },
    ) {
        val shown = holder[0] ?: return@AnimatedVisibility
        val (fg, bg, icon) = when (shown.tone) {
            BkChipTone.Ok -> Triple(lerp(BkColor.ok, Color.Black, 0.30f), BkColor.okBg, Icons.Outlined.CheckCircle)
            BkChipTone.Amber -> Triple(lerp(BkColor.amber, Color.Black, 0.35f), BkColor.amberBg, Icons.Outlined.Schedule)
            BkChipTone.Danger -> Triple(lerp(BkColor.danger, Color.Black, 0.15f), BkColor.dangerBg, Icons.Outlined.ErrorOutline)
        }
        val shape = RoundedCornerShape(14.dp)
        Row(
            Modifier
                .padding(horizontal = 20.dp)
                .widthIn(max = 480.dp)
                .background(bg, shape)
                .border(1.dp, fg.copy(alpha = 0.25f), shape)
                .clickable(onClick = { dismiss() })
                .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(icon, contentDescription = null, tint = fg, modifier = Modifier.size(20.dp))
            Text(shown.text, style = TextStyle(color = fg, fontSize = 15.sp, fontWeight = FontWeight.Medium))
        }
    }
}
