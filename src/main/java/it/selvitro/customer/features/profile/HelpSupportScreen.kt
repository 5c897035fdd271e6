/*
 * Builds the help and support page: a fixed top bar with a sign-in pill sits over a scrolling
 * column holding the brand mark, a WhatsApp card, call and email buttons, the FAQ and a legal
 * footer. Contact taps go to the link opener remembered by the screen, while FaqSection reads the
 * shared app state from LocalAppGraph itself rather than taking it as a parameter. The search
 * query is held in FaqSection and flows down both to the text field and to the filtered list.
 * FaqList tracks which answers are open by question text, and retry buttons relaunch content
 * refresh in a scope owned by the FAQ section.
 */
package it.selvitro.customer.features.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material.icons.outlined.WifiOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkRadius
import it.selvitro.customer.R
import it.selvitro.customer.api.AppContent
import it.selvitro.customer.app.LocalAppGraph
import it.selvitro.customer.app.rememberLinkOpener
import it.selvitro.customer.design.BkCustomer
import it.selvitro.customer.design.BkCustomerBrand
import it.selvitro.customer.design.BkCustomerCard
import it.selvitro.customer.design.BkIconButton
import it.selvitro.customer.design.BkSeparator
import it.selvitro.customer.design.BkSignInPill
import it.selvitro.customer.design.BkSubScreenBar
import it.selvitro.customer.design.IconButtonLook
import it.selvitro.customer.design.WhatsAppGlyph
import it.selvitro.customer.features.auth.SignInContext
import it.selvitro.customer.features.auth.SignInEntry

import kotlinx.coroutines.launch

/**
 * Help & support: WhatsApp + call + email contact buttons and a searchable,
 * collapsible FAQ. The four FAQ states (loaded/loading/offline/server-error)
 * are driven by the AppState; the contact details come from the server
 * payload, with built-in fallbacks for dial and mail.
 */
@Composable
fun HelpSupportScreen(onBack: () -> Unit, onLegal: (String) -> Unit) {
    val graph = LocalAppGraph.current
    val state = graph.appState
    // Content may be null, so every read below goes through safe calls down to the support fields.
    val content = state.content
    val opener = rememberLinkOpener()
    // Saveable, so an open sign-in sheet stays open across configuration changes; the pill sets it
    // true and SignInEntry's onDismiss is the only place that sets it back to false.
    var showSignIn by rememberSaveable { mutableStateOf(false) }

    // The bar is outside the scrolling column, so it stays pinned while the page content scrolls
    // beneath it.
    Column(Modifier.fillMaxSize().background(BkColor.screen).testTag("screen.help")) {
        BkSubScreenBar(
            title = stringResource(R.string.profile_help),
            onBack = onBack,
            backTint = BkColor.ink,
            trailing = { BkSignInPill { showSignIn = true } },
        )
        // The inset padding comes after verticalScroll, so it becomes part of the scrolled
        // content; the footer can then scroll clear of the navigation bar instead of the whole
        // viewport shrinking.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .windowInsetsPadding(WindowInsets.navigationBars)
                .padding(horizontal = BkCustomer.Spacing.page)
                .padding(top = BkCustomer.Spacing.s, bottom = BkCustomer.Spacing.xl),
            verticalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.l),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            BkCustomerBrand(size = 34.dp)
            // The card hands back the localized prefill text as the lambda argument, and it is
            // forwarded with the server's WhatsApp URL, which may be null.
            WhatsAppCard(content = content) { opener.whatsapp(content?.support?.whatsappUrl, it) }
            ContactButtons(
                onCall = { opener.dial(content?.support?.phone ?: "+39 000 000 0000") },
                onMail = { opener.mail(content?.support?.email ?: "info@support.example") },
            )
            // Takes no arguments because it reads app state and owns its query internally.
            FaqSection()
            LegalFooter(onLegal, Modifier.padding(top = BkCustomer.Spacing.s))
        }
    }

    // Placed after the Column, so the sheet is composed as a sibling of the whole page and is not
    // clipped or scrolled with it.
    SignInEntry(visible = showSignIn, context = SignInContext.Sheet, onDismiss = { showSignIn = false })
}

@Composable
private fun WhatsAppCard(content: AppContent?, onOpen: (String) -> Unit) {
    val card = RoundedCornerShape(BkCustomer.Radius.card)
    // Resolved here during composition because stringResource cannot be called inside the onClick
    // lambda.
    val prefill = stringResource(R.string.support_whatsapp_prefill)
    Column(
        Modifier
            .fillMaxWidth()
            .background(BkColor.ok.copy(alpha = 0.07f), card)
            .border(1.dp, BkColor.ok.copy(alpha = 0.35f), card)
            .padding(BkCustomer.Spacing.l),
        verticalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.l),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.l),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier.size(64.dp).background(BkColor.ok, CircleShape),
                contentAlignment = Alignment.Center,
            ) { WhatsAppGlyph(size = 36.dp, tint = BkColor.card) }
            // The weight gives the text column all the width left after the 64dp circle and the
            // spacing, so long titles wrap instead of pushing the row wider.
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(
                    stringResource(R.string.help_whatsapp_title),
                    style = TextStyle(color = BkColor.ink, fontSize = 19.sp, fontWeight = FontWeight.Bold),
                    modifier = Modifier.semantics { heading() },
                )
                Text(
                    stringResource(R.string.help_whatsapp_hours),
                    style = TextStyle(color = BkColor.muted, fontSize = 14.sp),
                )
            }
        }
        // With fullWidth false, the button keeps its own width rather than stretching across the
        // card.
        BkIconButton(stringResource(R.string.help_open_whatsapp),
            IconButtonLook.Primary,
            onClick = { onOpen(prefill) },
            modifier = Modifier.testTag("help.whatsapp"),
            height = 50.dp,
            fullWidth = false,
        ) { WhatsAppGlyph(size = 20.dp, tint = BkColor.card) }
    }
}

@Composable
private fun ContactButtons(onCall: () -> Unit, onMail: () -> Unit) {
    // IntrinsicSize.Min makes the row as tall as its taller button needs, and each button's
    // fillMaxHeight then matches it, so both stay the same height when one label wraps to two
    // lines.
    Row(
        Modifier.fillMaxWidth().height(IntrinsicSize.Min),
        horizontalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.m),
        verticalAlignment = Alignment.Top,
    ) {
        BkIconButton(stringResource(R.string.messages_call),
            IconButtonLook.Outline(tint = BkColor.azure, border = BkColor.line),
            onClick = onCall,
            modifier = Modifier.weight(1f).fillMaxHeight().testTag("help.call"),
            height = 56.dp,
        ) { Icon(Icons.Outlined.Call, null) }
        BkIconButton(stringResource(R.string.help_email),
            IconButtonLook.Outline(tint = BkColor.azure, border = BkColor.line),
            onClick = onMail,
            modifier = Modifier.weight(1f).fillMaxHeight().testTag("help.email"),
            height = 56.dp,
        ) { Icon(Icons.Outlined.Email, null) }
    }
}

@Composable
private fun FaqSection() {
    val state = LocalAppGraph.current.appState
    // Coroutines launched for retries are tied to this composable and are cancelled if the FAQ
    // section leaves composition.
    val scope = rememberCoroutineScope()
    // Held above the state switch, so the typed query survives a round trip through loading or
    // error and is reapplied once the list is loaded again.
    var query by rememberSaveable { mutableStateOf("") }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.m)) {
        Text(
            stringResource(R.string.help_faq),
            style = TextStyle(color = BkColor.ink, fontSize = 20.sp, fontWeight = FontWeight.Bold),
            modifier = Modifier.semantics { heading() },
        )
        SearchField(query) { query = it }
        // The when is exhaustive over FaqSource, so adding a source value forces a new branch
        // here.
        when (HelpSupport.faqSource(state.content, state.contentError)) {
            HelpSupport.FaqSource.LOADING -> BkCustomerCard(Modifier.fillMaxWidth()) {
                Box(
                    Modifier.fillMaxWidth().padding(BkCustomer.Spacing.xl),
                    contentAlignment = Alignment.Center,
                ) { CircularProgressIndicator(color = BkColor.azure) }
            }
            // Offline and server error differ only in icon and text; both retry through the same
            // loadRemoteConfig call.
            HelpSupport.FaqSource.OFFLINE -> Unavailable(
                icon = Icons.Outlined.WifiOff,
                title = stringResource(R.string.system_offline_title),
                message = stringResource(R.string.system_offline_body),
            ) { scope.launch { state.loadRemoteConfig() } }

            HelpSupport.FaqSource.SERVER_ERROR -> Unavailable(
                icon = Icons.Outlined.WarningAmber,
                title = stringResource(R.string.system_error_title),
                message = stringResource(R.string.system_error_body),
            ) { scope.launch { state.loadRemoteConfig() } }

            // A null FAQ list is treated as empty, so it ends in FaqList's no-results state rather
            // than in a crash.
            HelpSupport.FaqSource.LOADED -> FaqList(HelpSupport.filter(state.content?.faq.orEmpty(), query), query)
        }
    }
}

@Composable
private fun SearchField(query: String, onChange: (String) -> Unit) {
    val shape = RoundedCornerShape(BkRadius.field)
    val placeholder = stringResource(R.string.help_search_placeholder)
    val clear = stringResource(R.string.common_clear)
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = BkCustomer.Size.minTouch)
            .background(BkColor.card, shape)
            .border(1.dp, BkColor.line2, shape)
            .padding(start = 14.dp, end = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Outlined.Search, null, Modifier.size(20.dp), tint = BkColor.muted)
        val textStyle = TextStyle(color = BkColor.ink, fontSize = 16.sp)
        // BasicTextField draws no chrome of its own; the Row supplies border, icon and clear
        // button, and decorationBox adds only the placeholder.
        BasicTextField(
            value = query,
            onValueChange = onChange,
            textStyle = textStyle,
            singleLine = true,
            cursorBrush = SolidColor(BkColor.azure),
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.None, autoCorrectEnabled = false, imeAction = ImeAction.Search),
            decorationBox = { inner ->
                Box {
                    // The placeholder is drawn first and inner() after it in the same Box, so the
                    // cursor and typed text lie on top of it.
                    if (query.isEmpty()) Text(placeholder, style = textStyle.copy(color = BkColor.muted))
                    inner()
                }
            },
            modifier = Modifier.weight(1f).padding(vertical = 12.dp).testTag("help.search"),
        )
        // The clear target appears only while there is text, and tapping it sends an empty string
        // through onChange, which brings the placeholder back.
        if (query.isNotEmpty()) {
            Box(
                Modifier
                    .size(BkCustomer.Size.minTouch)
                    .clickable(role = Role.Button) { onChange("") }
                    .semantics { contentDescription = clear },
                contentAlignment = Alignment.Center,
            ) { Icon(Icons.Filled.Cancel, null, Modifier.size(20.dp), tint = BkColor.faint) }
        }
    }
}

@Composable
private fun FaqList(filtered: List<AppContent.Faq>, query: String) {
    if (filtered.isEmpty()) {
        // The query is trimmed only for display in the message; filtering has already used the
        // untrimmed value.
        EmptyState(Icons.Outlined.Search, stringResource(R.string.search_empty, query.trim()))
        return
    }
    // Keys are question texts, not positions, so an open answer stays open when filtering shifts
    // it; for example, an answer opened at index 2 is still open after a search moves it to index
    // 0. Questions with identical text toggle together. This sits after the early return, so a
    // result with no matches removes it from composition and open rows start closed once matches
    // return.
    var expanded by rememberSaveable { mutableStateOf(listOf<String>()) }
    BkCustomerCard(Modifier.fillMaxWidth(), padding = 0.dp) {
        filtered.forEachIndexed { index, faq ->
            val open = expanded.contains(faq.q)
            FaqRow(faq, open, index) {
                // A new list is assigned instead of mutating the old one, so the state change
                // triggers recomposition; minus removes only the first matching entry.
                expanded = if (open) expanded - faq.q else expanded + faq.q
            }
            // Separators go only between rows, so n rows get n minus 1 separators.
            if (index < filtered.lastIndex) BkSeparator()
        }
    }
}

@Composable
private fun FaqRow(faq: AppContent.Faq, expanded: Boolean, index: Int, onToggle: () -> Unit) {
    // Resolved per row so that screen readers announce expanded or collapsed alongside the
    // question.
    val state = stringResource(if (expanded) R.string.a11y_expanded else R.string.a11y_collapsed)
    Column(Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = BkCustomer.Size.minTouch)
                .clickable(role = Role.Button) { onToggle() }
                .semantics(mergeDescendants = true) { stateDescription = state }
                .testTag("faq.row.$index")
                .padding(horizontal = BkCustomer.Spacing.l, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.m),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                faq.q,
                style = TextStyle(color = BkColor.ink, fontSize = 16.sp, fontWeight = FontWeight.Medium),
                modifier = Modifier.weight(1f),
            )
            // Rotating by 90 degrees turns the right-pointing chevron downward while the answer is
            // open.
            Icon(Icons.Outlined.ChevronRight, null, Modifier.size(20.dp).rotate(if (expanded) 90f else 0f), tint = BkColor.ink)
        }
        // The answer lies outside the clickable Row, so tapping the answer text does not collapse
        // it.
        if (expanded) {
            Text(
                faq.a,
                style = TextStyle(color = BkColor.muted, fontSize = 15.sp, lineHeight = 21.sp),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        start = BkCustomer.Spacing.l,
                        end = BkCustomer.Spacing.l,
                        bottom = BkCustomer.Spacing.l,
                    ),
            )
        }
    }
}

@Composable
private fun Unavailable(icon: ImageVector, title: String, message: String, onRetry: () -> Unit) {
    BkCustomerCard(Modifier.fillMaxWidth()) {
        EmptyState(icon, title, message)
        // The offline and server-error cards share this test tag; only one of them is composed at
        // a time because the source branches exclude each other.
        BkIconButton(stringResource(R.string.common_retry),
            IconButtonLook.Outline(tint = BkColor.azure, border = BkColor.line2),
            onClick = onRetry,
            modifier = Modifier.testTag("help.retry"),
            radius = 12.dp,
            fontSize = 15.sp,
        ) { Icon(Icons.Outlined.Refresh, null) }
    }
}

@Composable
private fun EmptyState(icon: ImageVector, title: String, message: String? = null) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = BkCustomer.Spacing.l, vertical = BkCustomer.Spacing.xl)
            .semantics(mergeDescendants = true) {},
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Icon(icon, null, Modifier.size(34.dp), tint = BkColor.faint)
        Text(title, style = TextStyle(color = BkColor.ink, fontSize = 15.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center))
        // The message is optional; the no-results state passes only a title.
        message?.let {
            Text(it, style = TextStyle(color = BkColor.muted, fontSize = 13.sp, textAlign = TextAlign.Center))
        }
    }
}

/** Legal footer: a prefix and three document links separated by centered
 *  dots, laid out in a FlowRow so they wrap at large font scales. */
@Composable
private fun LegalFooter(onLegal: (String) -> Unit, modifier: Modifier = Modifier) {
    val style = TextStyle(color = BkColor.muted, fontSize = 14.sp)
    // The first item of each pair is the document key handed to onLegal, and the second is the
    // label resource resolved for display.
    val links = listOf(
        "terms" to R.string.legal_footer_terms,
        "privacy" to R.string.legal_footer_privacy,
        "cookies" to R.string.legal_footer_cookies,
    )
    FlowRow(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
    ) {
        // The trailing space keeps the prefix from touching the first link when both fit on the
        // same line.
        Text(
            text = stringResource(R.string.legal_footer_prefix) + " ",
            style = style,
            modifier = Modifier.align(Alignment.CenterVertically),
        )
        links.forEachIndexed { index, (docId, labelRes) ->
            if (index > 0) Text(" · ", style = style, modifier = Modifier.align(Alignment.CenterVertically))
            // The Box enforces the minimum touch height on each link while centering its label, so
            // small text remains easy to tap.
            Box(
                modifier = Modifier
                    .heightIn(min = BkCustomer.Size.minTouch)
                    .clickable(role = Role.Button) { onLegal(docId) }
                    .testTag("help.legal.$docId"),
                contentAlignment = Alignment.Center,
            ) { Text(stringResource(labelRes), style = style) }
        }
    }
}
