/*
 * Draws one lazy-list row chosen by index, either a date separator or a message bubble, depending
 * on the row's variant.
 */
package it.selvitro.customer.features.messages

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor

/**
 * Renders one row of the chat's lazy row list: a centred date [ChatRow.Day] separator or a
 * [ChatRow.Line] bubble (flagging the last line the viewer has read).
 */
class ChatItemContent(
    private val items: List<ChatRow>,
    private val vm: ChatViewModel,
    private val lastRead: String?,
) {
    /**
     * Reads the row from the list given at construction, so index must be below items.size or the
     * lookup throws.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // A Line row is flagged as last read only when its id equals lastRead, and every Line gets
        // the same vm.isSelviTro result.
        when (val row = items[index]) {
            is ChatRow.Day -> Text(
                row.label,
                Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center,
                style = TextStyle(
                    color = BkColor.faint,
                    fontSize = 12.5.sp,
                    fontWeight = FontWeight.SemiBold,
                ),
            )
            is ChatRow.Line -> Line(row.line, vm.isSelviTro, row.line.id == lastRead)
        }
    }
}
