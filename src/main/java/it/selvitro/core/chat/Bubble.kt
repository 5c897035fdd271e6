/*
 * Draws one chat message: own messages on the right in azure, the others on the left on a white
 * card. A message that opens with a customer-request prefix shows the request's pill above the
 * rest of its text; an attached recap shows its title; the send time, when it parses, goes under
 * the bubble in Europe/Rome time.
 */
package it.selvitro.core.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor
import it.selvitro.core.model.ChatMessageCard
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId

/**
 * Bubble di un messaggio, allineata a destra se [ChatMessageCard.mine].
 */
@Composable
internal fun Bubble(message: ChatMessageCard) {
    val mine = message.mine
    // The first request whose prefix opens the body; its prefix is replaced by the pill.
    val request = ChatCustomerRequest.entries.firstOrNull { message.body.startsWith(it.prefix) }
    val text = request?.let { message.body.removePrefix(it.prefix).trim() } ?: message.body
    val textColor = if (mine) Color.White else BkColor.ink
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
        horizontalAlignment = if (mine) Alignment.End else Alignment.Start,
    ) {
        val shape = RoundedCornerShape(18.dp)
        Column(
            modifier = Modifier
                .widthIn(max = 300.dp)
                .clip(shape)
                .background(if (mine) BkColor.azure2 else BkColor.card, shape)
                .then(if (mine) Modifier else Modifier.border(1.dp, BkColor.line, shape))
                .padding(horizontal = 14.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            request?.let {
                Text(
                    it.pill,
                    modifier = Modifier
                        .background(if (mine) Color.White.copy(alpha = 0.2f) else BkColor.glow, CircleShape)
                        .padding(horizontal = 10.dp, vertical = 3.dp),
                    style = TextStyle(
                        color = if (mine) Color.White else BkColor.azure2,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                    ),
                )
            }
            message.recap?.title?.takeIf { it.isNotBlank() }?.let { title ->
                Text(title, style = TextStyle(color = textColor, fontSize = 15.sp, fontWeight = FontWeight.SemiBold))
            }
            // A request with nothing after its prefix shows the pill alone.
            if (text.isNotEmpty()) {
                Text(text, style = TextStyle(color = textColor, fontSize = 16.sp, lineHeight = 21.sp))
            }
        }
        bubbleTime(message.createdAt)?.let { time ->
            Text(
                time,
                modifier = Modifier.padding(top = 3.dp),
                style = TextStyle(color = BkColor.faint, fontSize = 11.sp),
            )
        }
    }
}

/** "HH:mm" in Europe/Rome for a stamp with an offset or a Z; null when missing or unparseable. */
private fun bubbleTime(createdAt: String?): String? {
    val raw = createdAt ?: return null
    val instant = runCatching { OffsetDateTime.parse(raw).toInstant() }
        .recoverCatching { Instant.parse(raw) }
        .getOrNull() ?: return null
    val time = instant.atZone(ZoneId.of("Europe/Rome")).toLocalTime()
    return String.format("%02d:%02d", time.hour, time.minute)
}
