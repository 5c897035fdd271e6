/*
 * Shows one chat conversation and lets the user reply. ChatScreen builds a ChatViewModel for the
 * given source and id and reloads it each time the screen reaches STARTED. It turns the model's
 * lines into day-grouped rows with chatRows, then shows exactly one body state: unavailable,
 * error, loading, empty or the message list. Below the body it shows either a lock notice or the
 * composer. ChatHeader, FollowingBand, Line and Composer only read model state, except that
 * Composer writes model.draft and calls model.send. chatRows is an ordinary function that takes
 * the clock and the day labels as parameters, so it builds no UI itself.
 */
package it.selvitro.customer.features.messages

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.outlined.ChevronLeft
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import it.selvitro.core.design.BkColor
import it.selvitro.customer.R
import it.selvitro.customer.app.LocalAppGraph
import it.selvitro.customer.design.BkCustomer
import it.selvitro.customer.design.LocalAppLanguage
import it.selvitro.customer.features.system.AppIconTile
import it.selvitro.customer.features.system.ErrorStateScreen
import it.selvitro.customer.format.DateLabels
import java.time.Instant
import java.time.LocalDate

/**
 * Conversation screen for a driver or SelviTro support thread: header, transcript grouped
 * by day and, while the conversation is open, the composer.
 */
@Composable
fun ChatScreen(
    source: ChatSource,
    id: String?,
    fallbackTitle: String?,
    onBack: () -> Unit,
) {
    val graph = LocalAppGraph.current
    // The key ties one ViewModel to a source/id pair, so opening another thread under the same
    // owner gets a fresh model. A null id becomes an empty last segment. The initializer runs only
    // when no model exists yet for that key, so the guest-token lookup happens once per key.
    val model = viewModel<ChatViewModel>(
        key = "chat-${source.wire}-${id.orEmpty()}",
        initializer = {
            ChatViewModel(
                conversations = graph.conversationsApi,
                operators = graph.tripDetailApi,
                source = source,
                initialId = id,
                fallbackTitle = fallbackTitle,
                // Guest tenders talk with the token stored on the tender row.
                guestToken = if (source == ChatSource.GUEST_TENDER && id != null) {
                    // If no tender row matches the id, the safe call yields null, and the model is
                    // built without a guest token.
                    graph.guestTenders.find(id)?.guestToken
                } else {
                    null
                },
            )
        },
    )
    // Keying the effect on the lifecycle object and the model restarts it only if the owner or the
    // model changes, not on every recomposition.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    LaunchedEffect(lifecycle, model) {
        // repeatOnLifecycle runs the block each time the screen enters STARTED and cancels it when
        // it drops below, so coming back from the background starts polling again.
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            model.pollChat()
        }
    }

    val listState = rememberLazyListState()
    // Rows are rebuilt on every recomposition with a fresh Instant.now(), so the Today and
    // Yesterday labels follow the clock at the moment of recomposition.
    val rows = chatRows(
        lines = model.lines,
        now = Instant.now(),
        language = LocalAppLanguage.current,
        today = stringResource(R.string.messages_today),
        yesterday = stringResource(R.string.messages_yesterday),
    )
    // Pin the view to the newest message whenever the transcript changes (load/send).
    LaunchedEffect(rows.size) {
        // The effect is keyed on the row count, so only adding or removing rows scrolls; a line
        // changed in place does not. The last index counts day separators too, so it always points
        // at the final row.
        if (rows.isNotEmpty()) listState.animateScrollToItem(rows.lastIndex)
    }

    // imePadding shrinks the column when the keyboard opens, which keeps the composer above it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(BkColor.screen)
            .imePadding()
            .testTag("screen.chat"),
    ) {
        ChatHeader(model, onBack)
        HorizontalDivider(thickness = 1.dp, color = BkColor.line)

        // Handler band: shown on SelviTro threads once support declares a handler.
        if (model.isSelviTro) model.handledBy?.let { FollowingBand(it) }

        // Reading the property into a local lets the error branch pass it on as non-null after the
        // null check.
        val loadError = model.loadError
        // Branch order decides the state. Unavailable wins over everything. The error screen
        // appears only while nothing has loaded, so a failed reload after a success keeps the
        // list. The spinner shows until the first load. The empty text shows when loading produced
        // no rows.
        when {
            model.unavailable -> Column(
                modifier = Modifier.weight(1f).fillMaxWidth().padding(BkCustomer.Spacing.xl).testTag("chat.unavailable"),
                verticalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.l, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    stringResource(R.string.chat_support_unavailable),
                    textAlign = TextAlign.Center,
                    style = TextStyle(color = BkColor.muted, fontSize = 16.sp, lineHeight = 22.sp),
                )
                // In the unavailable state the emergency footer sits under the notice, and the
                // composer is hidden below because unavailable is true.
                EmergencyFooter()
            }
            // Full-screen error when the first load fails and nothing is loaded yet.
            loadError != null && !model.loaded -> ErrorStateScreen(
                loadError,
                Modifier.weight(1f),
            ) { model.retry() }
            !model.loaded -> Box(
                Modifier.weight(1f).fillMaxWidth(),
                contentAlignment = Alignment.Center,
            ) { CircularProgressIndicator(color = BkColor.azure) }
            rows.isEmpty() -> Box(
                Modifier.weight(1f).fillMaxWidth().padding(BkCustomer.Spacing.xl),
                contentAlignment = Alignment.Center,
            ) {
                // Support threads use a fixed empty text, while other threads put the title into
                // it, or an empty string when the title is null.
                val empty = if (model.isSelviTro) {
                    stringResource(R.string.chat_support_empty)
                } else {
                    stringResource(R.string.chat_empty, model.title.orEmpty())
                }
                Text(
                    empty,
                    textAlign = TextAlign.Center,
                    style = TextStyle(color = BkColor.muted, fontSize = 16.sp, lineHeight = 22.sp),
                )
            }
            else -> LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth().testTag("chat.list"),
                state = listState,
                contentPadding = PaddingValues(horizontal = BkCustomer.Spacing.page, vertical = 14.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The watermark is read once per list composition, so every line row is compared
                // against the same value.
                val lastReadId = model.lastReadId
                // Row keys keep item identity stable across reloads; day rows use the "day-" key
                // built in chatRows.
                items(rows, key = { it.key }) { row ->
                    when (row) {
                        is ChatRow.Day -> Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                            Text(
                                row.label,
                                modifier = Modifier
                                    .padding(vertical = 6.dp)
                                    .background(BkColor.lineSoft, BkCustomer.Radius.control2)
                                    .padding(horizontal = 12.dp, vertical = 3.dp),
                                style = TextStyle(color = BkColor.muted, fontSize = 11.sp, fontWeight = FontWeight.SemiBold),
                            )
                        }
                        is ChatRow.Line -> {
                            val line = row.line
                            // Only the newest own line the other party has read carries the mark.
                            val read = line.id == lastReadId
                            Line(line, selviTro = model.isSelviTro, read = read)
                        }
                    }
                }
            }
        }

        // The footer only appears after a successful load and when support is available, so there
        // is no composer during loading, the first-load error or the unavailable notice.
        if (model.loaded && !model.unavailable) {
            if (model.closed) {
                // Closed conversation: a lock notice replaces the composer.
                Row(
                    modifier = Modifier.fillMaxWidth().background(BkColor.card2).padding(BkCustomer.Spacing.l).testTag("chat.closed"),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Outlined.Lock, null, Modifier.size(18.dp), tint = BkColor.muted)
                    // The leading space separates the text from the lock icon, because the Row has
                    // no spacing set.
                    Text(
                        " " + stringResource(R.string.chat_closed),
                        style = TextStyle(color = BkColor.muted, fontSize = 15.sp),
                    )
                }
            } else {
                // A failed send turns into an error line above the field; the draft itself is left
                // to the model.
                Composer(model, if (model.sendFailed) stringResource(R.string.chat_send_failed) else null)
            }
        }
    }
}

/**
 * Turns the transcript into list rows, with a day separator before the first line of each
 * day. Lines whose timestamp can't be parsed get no separator; their bubble still renders.
 */
fun chatRows(
    lines: List<ChatLine>,
    now: Instant,
    language: String,
    today: String,
    yesterday: String,
): List<ChatRow> = buildList {
    // openDay holds the day of the last separator added. A line with no parsable day neither adds
    // a separator nor resets it. For example, a Monday line, an unparsable line and another Monday
    // line give one Monday separator followed by three line rows.
    var openDay: LocalDate? = null
    lines.forEach { line ->
        val day = MessagesText.dayKey(line.createdAt)
        if (day != null && day != openDay) {
            // The separator goes before the first line of each new day. Its key is "day-" plus the
            // LocalDate's text, and its label comes from dayLabel using now and the given today
            // and yesterday strings.
            add(ChatRow.Day(MessagesText.dayLabel(day, now, language, today, yesterday), "day-$day"))
            openDay = day
        }
        add(ChatRow.Line(line))
    }
}

/** Header: back chevron, avatar, name and (SelviTro only) the presence line. */
@Composable
private fun ChatHeader(model: ChatViewModel, onBack: () -> Unit) {
    // Threads of kind "support" always show the localized support name; any other kind shows the
    // model title, or an empty string.
    val title = if (model.kind == "support") {
        stringResource(R.string.messages_support_name)
    } else {
        model.title.orEmpty()
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .windowInsetsPadding(WindowInsets.statusBars)
            .heightIn(min = 66.dp)
            .padding(start = 6.dp, end = 20.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The string is read here because stringResource is composable and cannot be called inside
        // the semantics block.
        val backContentDescription = stringResource(R.string.common_back)
        Box(
            modifier = Modifier
                .size(44.dp)
                .clip(CircleShape)
                .clickable(role = Role.Button, onClick = onBack)
                .semantics { contentDescription = backContentDescription }
                .testTag("chat.back"),
            contentAlignment = Alignment.Center,
        ) { Icon(Icons.Outlined.ChevronLeft, null, Modifier.size(32.dp), tint = BkColor.azure2) }

        if (model.isSelviTro) {
            // SelviTro avatar: the app-icon tile.
            AppIconTile(42.dp)
        } else {
            Box(
                Modifier.size(42.dp).background(BkColor.ink, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // The driver avatar shows initials taken from the same title as the header text,
                // so a support-kind thread shows the support name's initials.
                Text(
                    MessagesText.initials(title),
                    style = TextStyle(color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold),
                )
            }
        }
        Column(modifier = Modifier.weight(1f)) {
            Text(
                title,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = TextStyle(color = BkColor.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold),
            )
            // Only SelviTro threads get the presence line under the name.
            if (model.isSelviTro) StatusLine()
        }
    }
}

/** Amber band naming the support agent who handles the conversation. */
@Composable
private fun FollowingBand(name: String) {
    Row(
        modifier = Modifier.fillMaxWidth().height(36.dp).background(BkColor.amberBg).testTag("chat.following"),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(20.dp).background(BkColor.amber, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                name.take(1).uppercase(),
                style = TextStyle(color = Color.White, fontSize = 10.5.sp, fontWeight = FontWeight.Bold),
            )
        }
        Text(
            "  " + stringResource(R.string.chat_following, name),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = TextStyle(color = BkCustomer.Colors.amberText, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold),
        )
    }
}

/** One transcript line: system lines render as a centered confirmation pill, others as bubbles. */
@Composable
internal fun Line(line: ChatLine, selviTro: Boolean, read: Boolean) {
    // System lines return early, so they never get a sender label, a timestamp or a read receipt.
    if (line.kind == "system") {
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            Row(
                modifier = Modifier
                    .background(BkColor.ok.copy(alpha = 0.12f), CircleShape)
                    .padding(horizontal = 13.dp, vertical = 7.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(7.dp),
            ) {
                Icon(Icons.Filled.CheckCircle, null, Modifier.size(16.dp), tint = BkColor.ok)
                Text(
                    line.body,
                    style = TextStyle(color = BkCustomer.Colors.okInk, fontSize = 13.sp, fontWeight = FontWeight.Medium),
                )
            }
        }
        return
    }
    // Others' bubbles carry the sender name when one is given; SelviTro threads format it
    // with the support label.
    val mine = line.mine
    Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = if (mine) Alignment.End else Alignment.Start) {
        if (!mine) {
            // A sender name that is null or only whitespace is dropped, so no label row appears
            // above the bubble.
            line.senderName?.trim()?.takeIf { it.isNotEmpty() }?.let { name ->
                val label = if (selviTro) {
                    stringResource(R.string.chat_sender_selvitro, name)
                } else {
                    name
                }
                Text(
                    label,
                    modifier = Modifier.padding(start = 4.dp, bottom = 4.dp),
                    style = TextStyle(color = BkColor.muted, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold),
                )
            }
        }
        // One shape object is used for clipping, background and border so the three edges match.
        val shape = RoundedCornerShape(18.dp)
        Box(
            modifier = Modifier
                .widthIn(max = 300.dp)
                .clip(shape)
                .background(if (mine) BkColor.azure2 else BkColor.card, shape)
                .then(if (mine) Modifier else Modifier.border(1.dp, BkColor.line, shape))
                .padding(horizontal = 14.dp, vertical = 10.dp),
        ) {
            Text(
                line.body,
                style = TextStyle(color = if (mine) Color.White else BkColor.ink, fontSize = 16.sp, lineHeight = 21.sp),
            )
        }
        // Timestamp and, on own lines, the read receipt under the bubble.
        val timestamp = MessagesText.instant(line.createdAt)?.let { DateLabels.time(it) }
        // The meta line joins whatever is present, for example a time and the read label as "time
        // · read". If neither is present, no text is drawn at all.
        val meta = listOfNotNull(timestamp, if (mine && read) stringResource(R.string.chat_read) else null)
        if (meta.isNotEmpty()) {
            Text(
                meta.joinToString(" · "),
                modifier = Modifier.padding(top = 3.dp),
                style = TextStyle(color = BkColor.faint, fontSize = 11.sp),
            )
        }
    }
}

/** Composer: optional error line, message field and send button. */
@Composable
private fun Composer(model: ChatViewModel, error: String?) {
    // The send label is read outside the semantics lambda, for the same reason as the back
    // button's label.
    val sendDescription = stringResource(R.string.chat_send)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(BkColor.screen),
    ) {
        HorizontalDivider(thickness = 1.dp, color = BkColor.line)
        // The error line appears only when the caller passes a message, which happens only while
        // the model reports a failed send.
        if (error != null) {
            Text(
                error,
                modifier = Modifier.padding(start = 20.dp, top = 6.dp),
                style = TextStyle(color = BkCustomer.Colors.dangerInk, fontSize = 13.sp),
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            val fieldShape = RoundedCornerShape(23.dp)
            TextField(
                value = model.draft,
                // Drafts are capped at 2000 characters.
                onValueChange = { if (it.length <= 2000) model.draft = it },
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 46.dp)
                    .border(1.dp, BkColor.line, fieldShape)
                    .testTag("chat.input"),
                textStyle = TextStyle(color = BkColor.ink, fontSize = 16.sp),
                placeholder = {
                    Text(
                        stringResource(R.string.chat_placeholder),
                        style = TextStyle(color = BkColor.faint, fontSize = 16.sp),
                    )
                },
                maxLines = 5,
                colors = TextFieldDefaults.colors(
                    focusedContainerColor = BkColor.card,
                    unfocusedContainerColor = BkColor.card,
                    focusedIndicatorColor = Color.Transparent,
                    unfocusedIndicatorColor = Color.Transparent,
                ),
                shape = fieldShape,
            )
            // Sending needs a non-blank draft, no send already in flight and a conversation id. A
            // thread opened with a null id can therefore type but never send.
            val canSend = model.draft.isNotBlank() && !model.sending && model.id != null
            Box(
                modifier = Modifier
                    .size(46.dp)
                    .clip(CircleShape)
                    .background(if (canSend) BkColor.azure2 else BkColor.faint.copy(alpha = 0.55f), CircleShape)
                    .clickable(enabled = canSend, role = Role.Button, onClick = model::send)
                    .semantics { contentDescription = sendDescription }
                    .testTag("chat.send"),
                contentAlignment = Alignment.Center,
            ) {
                // While a send is running, the spinner replaces the arrow, and the button stays
                // disabled through canSend.
                if (model.sending) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        color = Color.White,
                        strokeWidth = 2.dp,
                    )
                } else {
                    Icon(Icons.Filled.ArrowUpward, null, Modifier.size(22.dp), tint = Color.White)
                }
            }
        }
    }
}
