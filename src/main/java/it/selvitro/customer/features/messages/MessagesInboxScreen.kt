/*
 * Renders the messages inbox: a pinned support conversation card, the customer's trip
 * conversations below it, and an emergency contact footer. MessagesInboxScreen gets a
 * MessagesInboxViewModel built from the app graph's conversationsApi and keeps its pollMessages
 * running only while the screen is at least STARTED. The screen reads model.support and
 * model.trips on each recomposition. Every card gets a time label from MessagesText.listTime,
 * using one `now` captured per composition. Taps are handed to the caller through onOpen as a
 * ChatSource, a conversation id and a title, so this file never navigates itself. SupportCard and
 * TripRow share UnreadBadge and the same unread-driven colour and weight rules, and
 * EmergencyFooter takes its contacts from appState and opens them through rememberLinkOpener.
 */
package it.selvitro.customer.features.messages

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import it.selvitro.core.design.BkColor
import it.selvitro.customer.R
import it.selvitro.customer.api.ConversationCard
import it.selvitro.customer.app.LocalAppGraph
import it.selvitro.customer.app.rememberLinkOpener
import it.selvitro.customer.design.BkCustomer
import it.selvitro.customer.design.BkHeader
import it.selvitro.customer.design.HeaderStyle
import it.selvitro.customer.design.LocalAppLanguage
import it.selvitro.customer.features.system.AppIconTile
import java.time.Instant

/**
 * The Messages hub: the support card is pinned first, and below it the customer's trip conversations.
 */
@Composable
fun MessagesInboxScreen(onOpen: (source: ChatSource, conversationId: String?, title: String?) -> Unit) {
    val graph = LocalAppGraph.current
    // The key returns the same ViewModel instance for this store owner across recompositions. The
    // factory lambda runs only when no instance exists yet, so the conversationsApi it captures is
    // fixed at first creation.
    val model: MessagesInboxViewModel = viewModel(
        key = "messages-inbox",
    ) { MessagesInboxViewModel(graph.conversationsApi) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // repeatOnLifecycle suspends here for as long as the effect lives. It starts pollMessages
    // each time the lifecycle reaches STARTED and cancels it when the lifecycle drops below that,
    // so observation stops in the background and resumes on return. A new lifecycle owner restarts
    // the effect.
    LaunchedEffect(lifecycle) {
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) { model.pollMessages() }
    }

    val language = LocalAppLanguage.current
    // The clock is read only during composition, so a relative label such as the "yesterday" text
    // refreshes only when something else triggers a recomposition.
    val now = Instant.now()
    // Both strings are resolved here because listTime is a plain function and the onClick lambdas
    // are not composable, so neither can call stringResource.
    val yesterday = stringResource(R.string.messages_yesterday)
    val supportName = stringResource(R.string.messages_support_name)

    // BoxWithConstraints is used only to expose maxHeight for the scrolling column below.
    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .background(BkColor.screen)
            .testTag("screen.messages"),
    ) {
        // heightIn(min = maxHeight) together with SpaceBetween pins the footer to the bottom when
        // the content is shorter than the screen. When the content is longer, the column simply
        // scrolls and the footer follows it after its 48dp top padding.
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .heightIn(min = maxHeight)
                .padding(bottom = BkCustomer.Spacing.xl),
            verticalArrangement = Arrangement.SpaceBetween,
        ) {
            Column {
                BkHeader(title = stringResource(R.string.tab_messages), style = HeaderStyle.Inline)

                Column(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = BkCustomer.Spacing.page)
                        .padding(top = BkCustomer.Spacing.l),
                ) {
                    // model.support may be null. In that case listTime receives a null timestamp
                    // and onOpen receives a null id, while the support title is still passed.
                    SupportCard(
                        card = model.support,
                        listTime = MessagesText.listTime(model.support?.lastMessageAt, now, language, yesterday),
                        onClick = { onOpen(ChatSource.SUPPORT, model.support?.id, supportName) },
                    )
                    Text(
                        text = stringResource(R.string.messages_support_hint),
                        Modifier.padding(start = 4.dp, end = 4.dp, top = 10.dp),
                        style = TextStyle(
                            color = BkColor.muted,
                            fontSize = 13.5.sp,
                            lineHeight = 18.sp,
                        ),
                    )

                    // The section heading and the trip list are both left out when there are no
                    // trips, so only the support card and hint appear.
                    if (model.trips.isNotEmpty()) {
                        // Kotlin's uppercase() does not depend on the locale. The heading
                        // semantics lets accessibility services jump to this section.
                        Text(
                            text = stringResource(R.string.messages_your_trips).uppercase(),
                            Modifier
                                .semantics { heading() }
                                .padding(start = 4.dp, top = 22.dp, bottom = 8.dp),
                            style = TextStyle(
                                color = BkColor.muted,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.SemiBold,
                                letterSpacing = 0.5.sp,
                            ),
                        )
                        val tripsShape = RoundedCornerShape(16.dp)
                        // clip comes before background and border so that row ripples and dividers
                        // stay inside the rounded corners.
                        Column(
                            Modifier
                                .fillMaxWidth()
                                .clip(tripsShape)
                                .background(BkColor.card, tripsShape)
                                .border(1.dp, BkColor.line, tripsShape)
                                .testTag("messages.trips"),
                        ) {
                            // A divider goes before every row except the first, so n trips produce
                            // n−1 dividers; with three trips there are two.
                            model.trips.forEachIndexed { index, trip ->
                                if (index > 0) HorizontalDivider(thickness = 1.dp, color = BkColor.line)
                                // The ChatSource comes from the trip's kind, and the trip's own
                                // title is passed on as the chat title.
                                TripRow(
                                    card = trip,
                                    listTime = MessagesText.listTime(trip.lastMessageAt, now, language, yesterday),
                                    onClick = {
                                        onOpen(ChatSource.forKind(trip.kind), trip.id, trip.title)
                                    },
                                )
                            }
                        }
                    }
                }
            }

            EmergencyFooter(Modifier.fillMaxWidth().padding(top = 48.dp))
        }
    }
}

/**
 * Shows the pinned support conversation. It accepts a null card and then falls back to zero unread
 * and an empty-state preview.
 */
@Composable
private fun SupportCard(card: ConversationCard?, listTime: String?, onClick: () -> Unit) {
    val shape = RoundedCornerShape(16.dp)
    // A missing card counts as zero unread, which selects the muted styling and hides the badge.
    val unread = card?.unread ?: 0
    // The shadow comes before clip so that it is drawn outside the clipped shape. clickable comes
    // after clip so the ripple follows the rounded corners, and padding comes after clickable so
    // the whole card is the touch target.
    Row(
        Modifier
            .fillMaxWidth()
            .shadow(elevation = 12.dp, shape = shape, ambientColor = BkColor.ink.copy(alpha = 0.12f), spotColor = BkColor.ink.copy(alpha = 0.12f))
            .clip(shape)
            .background(BkColor.card, shape)
            .border(1.dp, BkColor.line, shape)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(16.dp)
            .testTag("messages.support"),
        horizontalArrangement = Arrangement.spacedBy(13.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AppIconTile(size = 54.dp)
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = stringResource(R.string.messages_support_name),
                    Modifier.weight(1f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = TextStyle(
                        color = BkColor.ink,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.SemiBold,
                    ),
                )
                // The time label is dropped entirely when listTime is null. When there are unread
                // messages it turns azure2 and semibold, matching the preview styling below.
                if (listTime != null) {
                    Text(
                        text = listTime,
                        style = TextStyle(
                            color = if (unread > 0) BkColor.azure2 else BkColor.faint,
                            fontSize = 13.sp,
                            fontWeight = if (unread > 0) FontWeight.SemiBold else FontWeight.Normal,
                        ),
                    )
                }
            }
            StatusLine(fontSize = 13.5f)
            Row(
                Modifier.padding(top = 3.dp),
                verticalAlignment = Alignment.Bottom,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The empty-support string is used when the card is null and also when
                // MessagesText.preview returns null. stringResource is allowed inside `let`
                // because `let` is inline.
                Text(
                    text = card?.let { MessagesText.preview(it, stringResource(R.string.messages_you_prefix)) }
                        ?: stringResource(R.string.messages_support_preview_empty),
                    Modifier.weight(1f),
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    style = TextStyle(
                        color = if (unread > 0) BkColor.ink else BkColor.muted,
                        fontSize = 15.sp,
                        lineHeight = 19.sp,
                        fontWeight = if (unread > 0) FontWeight.Medium else FontWeight.Normal,
                    ),
                )
                // The badge appears only for a positive count, so UnreadBadge never receives zero.
                if (unread > 0) UnreadBadge(unread)
            }
        }
    }
}

/** The green-dot presence line. */
@Composable
fun StatusLine(fontSize: Float = 13f) {
    // fontSize is a plain Float that is turned into sp at the call site; SupportCard passes 13.5.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.padding(end = 6.dp).size(8.dp).background(BkColor.ok, CircleShape))
        Text(
            text = stringResource(R.string.messages_replies_minutes),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = TextStyle(
                color = BkColor.muted,
                fontSize = fontSize.sp,
            ),
        )
    }
}

/**
 * The badge is at least 22dp wide and exactly 22dp high, so a one-digit count sits in a circle.
 * Longer text widens the box, and CircleShape then draws it as a stadium.
 */
@Composable
private fun UnreadBadge(count: Int) {
    Box(
        Modifier
            .defaultMinSize(minWidth = 22.dp)
            .height(22.dp)
            .background(BkColor.azure2, CircleShape)
            .padding(horizontal = 7.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The text is capped at three characters: 7 shows "7", 99 shows "99", and 150 shows "99+".
        Text(
            text = if (count > 99) "99+" else count.toString(),
            style = TextStyle(
                color = Color.White,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
            ),
        )
    }
}

/**
 * Shows one trip conversation row. Unlike the support card, its card is never null, and a null
 * preview leaves the last line blank instead of falling back to other text.
 */
@Composable
private fun TripRow(card: ConversationCard, listTime: String?, onClick: () -> Unit) {
    val preview = MessagesText.preview(card, stringResource(R.string.messages_you_prefix))
    // The test tag includes the conversation id so tests can target a specific row.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp)
            .testTag("messages.row." + card.id),
        horizontalArrangement = Arrangement.spacedBy(13.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(50.dp).background(BkColor.ink, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // The avatar's initials are used only when they are present and not blank. Otherwise
            // MessagesText.initials derives them from the title.
            Text(
                text = card.avatar?.initials?.takeIf { it.isNotBlank() } ?: MessagesText.initials(card.title),
                style = TextStyle(
                    color = Color.White,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                ),
            )
        }
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = card.title,
                    Modifier.weight(1f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = TextStyle(
                        color = BkColor.ink,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.SemiBold,
                    ),
                )
                if (listTime != null) {
                    Text(
                        text = listTime,
                        style = TextStyle(
                            color = if (card.unread > 0) BkColor.azure2 else BkColor.faint,
                            fontSize = 13.sp,
                            fontWeight = if (card.unread > 0) FontWeight.SemiBold else FontWeight.Normal,
                        ),
                    )
                }
            }
            (card.subtitle ?: card.ref)?.let {
                // The subtitle is preferred and ref is the fallback. When both are null the whole
                // second line is omitted, and the row shrinks.
                Text(
                    text = it,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = TextStyle(
                        color = BkColor.muted,
                        fontSize = 13.5.sp,
                    ),
                )
            }
            Row(
                Modifier.padding(top = 3.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Trip previews are limited to one line, whereas the support preview allows two.
                Text(
                    text = preview.orEmpty(),
                    Modifier.weight(1f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = TextStyle(
                        color = if (card.unread > 0) BkColor.ink else BkColor.muted,
                        fontSize = 15.sp,
                        fontWeight = if (card.unread > 0) FontWeight.Medium else FontWeight.Normal,
                    ),
                )
                if (card.unread > 0) UnreadBadge(card.unread)
            }
        }
    }
}

/**
 * Emergency contact footer with WhatsApp and call shortcuts.
 */
@Composable
fun EmergencyFooter(modifier: Modifier = Modifier) {
    val graph = LocalAppGraph.current
    // The support contacts may be null until app content is available. Each action below then uses
    // its own fallback.
    val support = graph.appState.content?.support
    val opener = rememberLinkOpener()
    // The prefill is resolved during composition because the WhatsApp click lambda cannot call
    // stringResource.
    val whatsappPrefill = stringResource(R.string.support_whatsapp_prefill)
    Column(modifier.testTag("messages.emergency"), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            text = stringResource(R.string.messages_emergency),
            style = TextStyle(
                color = BkColor.faint,
                fontSize = 13.sp,
            ),
        )
        Row(Modifier.padding(top = 9.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // The WhatsApp URL is passed through even when it is null, so the opener alone decides
            // what happens in that case.
            EmergencyPill(
                title = stringResource(R.string.messages_whatsapp_short),
                tint = BkCustomer.Colors.okInk,
                tag = "messages.whatsapp",
                onClick = { opener.whatsapp(support?.whatsappUrl, whatsappPrefill) },
                icon = {
                    Icon(
                        Icons.AutoMirrored.Filled.Send,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = BkCustomer.Colors.okInk,
                    )
                },
            )
            // When no phone number is configured, the dialer falls back to a fixed number.
            EmergencyPill(
                title = stringResource(R.string.messages_call_short),
                tint = BkColor.muted,
                tag = "messages.call",
                onClick = { opener.dial(support?.phone ?: "+39 000 000 0000") },
                icon = {
                    Icon(
                        Icons.Filled.Phone,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = BkColor.muted,
                    )
                },
            )
        }
        // The number shown is taken from the WhatsApp URL, not from the phone field, falling back
        // to a fixed URL. It can therefore differ from what the call pill dials.
        val number = MessagesText.whatsappNumber(support?.whatsappUrl ?: "https://wa.me/390000000000")
        // The line is hidden when whatsappNumber cannot extract a number from the URL.
        if (number != null) {
            Text(
                text = number,
                Modifier.padding(top = 7.dp),
                style = TextStyle(
                    color = BkColor.faint,
                    fontSize = 12.sp,
                ),
            )
        }
    }
}

/**
 * Draws a pill-shaped action button. The icons passed in have no content description, so the title
 * text is what accessibility services read out.
 */
@Composable
private fun EmergencyPill(title: String, tint: Color, tag: String, onClick: () -> Unit, icon: @Composable () -> Unit) {
    // clip comes before clickable so the ripple keeps the pill shape. The fixed 40dp height with
    // CircleShape gives fully rounded ends at any width.
    Row(
        Modifier
            .height(40.dp)
            .clip(CircleShape)
            .background(BkColor.card, CircleShape)
            .border(1.dp, BkColor.line2, CircleShape)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 14.dp)
            .testTag(tag),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        icon()
        Text(text = title, style = TextStyle(color = tint, fontSize = 14.5.sp, fontWeight = FontWeight.SemiBold))
    }
}
