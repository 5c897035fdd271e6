/*
 * Renders one legal document fetched through LegalViewModel and turns the links inside its text
 * into actions. LegalDocumentScreen creates the model and requests loading for the app locale. It
 * then picks a spinner, an error screen with retry, or DocumentContent from the model's load
 * state. DocumentContent lays out a LazyColumn with the header as item 0 and the sections after
 * it, so every section index is shifted by one when scrolling. Each block's text becomes an
 * annotated string whose link ranges call back into DocumentContent. There a link either scrolls
 * within the open document, asks the caller to open another document, or hands a mail address or
 * phone number to the link opener.
 */
package it.selvitro.customer.features.legal

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

import it.selvitro.core.design.BkColor
import it.selvitro.customer.R
import it.selvitro.customer.api.LegalDocument
import it.selvitro.customer.app.LocalAppGraph
import it.selvitro.customer.app.rememberLinkOpener
import it.selvitro.customer.design.BkCustomer
import it.selvitro.customer.design.BkSeparator
import it.selvitro.customer.design.BkSubScreenBar
import it.selvitro.customer.features.system.ErrorStateScreen
import it.selvitro.customer.features.system.LoadState
import it.selvitro.customer.format.DateLabels

/**
 * Any id other than the three listed, including an unknown one, gets the terms title.
 */
private fun titleRes(doc: String): Int =
    when (doc) {
        "privacy" -> R.string.privacy_privacy_policy
        "transfer-terms" -> R.string.privacy_transfer_terms
        "cookies" -> R.string.privacy_cookie_policy
        else -> R.string.privacy_terms
    }

/**
 * Shows one legal document (terms, privacy policy, transfer terms or cookie policy). Links inside
 * the text are interactive: a link to another document opens it (or scrolls to its section when it
 * is the document already open), mail and phone links hand off to the platform.
 */
@Composable
fun LegalDocumentScreen(
    doc: String,
    section: String?,
    onBack: () -> Unit,
    onOpenDoc: (doc: String, section: String?) -> Unit,
) {
    val graph = LocalAppGraph.current
    // The api is passed as a lambda, so each call reads graph.api at that moment rather than
    // capturing it once at construction.
    val model: LegalViewModel = viewModel {
        LegalViewModel(api = { graph.api }, doc = doc)
    }

    val locale = graph.appState.locale
    // Runs on first composition and again whenever the app locale changes, so a language switch
    // asks the model for the document in the new locale.
    LaunchedEffect(locale) { model.ensureLoaded(locale) }

    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .background(BkColor.screen)
                .testTag("screen.legal"),
    ) {
        BkSubScreenBar(title = stringResource(titleRes(doc)), onBack = onBack)

        // Failed shows the error screen with retry wired to model.load, padded clear of the
        // navigation bar. Loaded hands the document to DocumentContent together with the requested
        // section.
        when (val state = model.state) {
            // Idle and Loading look the same, so the spinner is already showing before
            // ensureLoaded has started anything.
            LoadState.Idle, LoadState.Loading -> {
                val loadingLabel = stringResource(R.string.common_loading)
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(
                        modifier = Modifier.semantics {
                            // The spinner has no visible text, so the loading string is set as its
                            // spoken description.
                            contentDescription = loadingLabel
                        },
                        color = BkColor.azure,
                    )
                }
            }
            is LoadState.Failed ->
                ErrorStateScreen(
                    error = state.error,
                    modifier = Modifier.windowInsetsPaddingBottom(),
                    onRetry = model::load,
                )
            is LoadState.Loaded ->
                DocumentContent(
                    document = state.value,
                    doc = doc,
                    section = section,
                    locale = locale,
                    onOpenDoc = onOpenDoc,
                )
        }
    }
}

/** Keeps content clear of the navigation bar at the bottom. */
@Composable
private fun Modifier.windowInsetsPaddingBottom(): Modifier =
    padding(bottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding())

/**
 * Owns the scroll position of the document list. It performs the one-time jump to the requested
 * section and the animated scrolls triggered by in-document links. It also routes every link
 * target from the blocks to scrolling, onOpenDoc or the platform opener.
 */
@Composable
private fun DocumentContent(
    document: LegalDocument,
    doc: String,
    section: String?,
    locale: String,
    onOpenDoc: (doc: String, section: String?) -> Unit,
) {
    val opener = rememberLinkOpener()
    val listState = rememberLazyListState()
    // Saveable, so after a configuration change the list is not forced back to the requested
    // section. pendingScroll only lives in memory and starts empty.
    var scrolled by rememberSaveable { mutableStateOf(false) }
    var pendingScroll by remember { mutableStateOf<Int?>(null) }

    // Jump once to the requested section; +1 for the header item.
    val target = document.sections.indexOfFirst { it.id == section }
    LaunchedEffect(document) {
        // With sections "intro", "fees", "refunds" and section "refunds", target is 2 and the list
        // jumps to item 3. The flag is set even when no section matched, so a later document
        // instance never triggers the jump.
        if (!scrolled && target >= 0) listState.scrollToItem(target + 1)
        scrolled = true
    }

    // Passed down to every block, so all links of the document share this one dispatch.
    val openTarget: (LegalLinks.Target) -> Unit = { linkTarget ->
        when (linkTarget) {
            is LegalLinks.Target.Doc ->
                if (linkTarget.doc == doc) {
                    // Link into the open document: scroll to its section, +1 for the header item.
                    document.sections.indexOfFirst { it.id == linkTarget.section }
                        .takeIf { it >= 0 }
                        ?.let { pendingScroll = it + 1 }
                } else {
                    // Navigation to another document is left to the caller, which receives the
                    // target document id and its optional section.
                    onOpenDoc(linkTarget.doc, linkTarget.section)
                }
            is LegalLinks.Target.Mail -> opener.mail(linkTarget.address)
            is LegalLinks.Target.Phone -> opener.dial(linkTarget.number)
        }
    }

    // Keyed on pendingScroll, so each new index starts one animated scroll.
    LaunchedEffect(pendingScroll) {
        pendingScroll?.let {
            listState.animateScrollToItem(it)
            // Resetting to null lets the same link be tapped again. Otherwise the key would keep
            // its value and the effect would not rerun.
            pendingScroll = null
        }
    }

    // The navigation bar insets are added to the list padding so the last section stays visible.
    val insets = WindowInsets.navigationBars.asPaddingValues()
    // Start and end insets depend on the layout direction, so right-to-left layouts pad the
    // correct sides.
    val layoutDirection = LocalLayoutDirection.current
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .testTag("legal.document.$doc"),
        state = listState,
        contentPadding = PaddingValues(
            start = BkCustomer.Spacing.page + insets.calculateStartPadding(layoutDirection),
            end = BkCustomer.Spacing.page + insets.calculateEndPadding(layoutDirection),
            top = BkCustomer.Spacing.l,
            bottom = BkCustomer.Spacing.xl + insets.calculateBottomPadding(),
        ),
    ) {
        // Always item 0, which is why section indices get +1 when scrolling.
        item(key = "header") {
            Header(document = document, locale = locale)
        }
        // Adding the position keeps keys unique even if two sections share an id, since LazyColumn
        // rejects duplicate keys. Two sections "a" give "a#0" and "a#1". A link to "a" still
        // scrolls to the first of them.
        itemsIndexed(
            document.sections,
            key = { position, item -> "${item.id}#$position" },
        ) { _, item ->
            SectionView(section = item, onTarget = openTarget)
        }
    }
}

/**
 * Stacks the title as a heading and the last-updated line only when the text is not blank. It adds
 * the version as a label from DateLabels.isoDate for the locale and the intro when present. A
 * separator closes the header.
 */
@Composable
private fun Header(document: LegalDocument, locale: String) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(
            text = document.title,
            modifier = Modifier
                .semantics { heading() }
                .testTag("legal.title"),
            style = TextStyle(
                fontSize = 28.sp,
                lineHeight = 34.sp,
                fontWeight = FontWeight.Bold,
                color = BkColor.ink,
            ),
        )
        if (document.updated.isNotBlank()) {
            Text(
                text = stringResource(R.string.legal_last_updated, document.updated),
                style = TextStyle(fontSize = 14.sp, color = BkColor.muted),
            )
        }
        document.version?.let { version ->
            Text(
                text = stringResource(R.string.legal_version, DateLabels.isoDate(version, locale)),
                style = TextStyle(fontSize = 14.sp, color = BkColor.muted),
            )
        }
        document.intro?.let { intro ->
            Text(
                text = intro,
                modifier = Modifier.padding(top = 6.dp),
                style =
                    TextStyle(
                        fontSize = 16.sp,
                        lineHeight = 22.sp,
                        color = BkColor.muted,
                    ),
            )
        }
        BkSeparator(modifier = Modifier.padding(top = BkCustomer.Spacing.m))
    }
}

/**
 * Internal rather than private, so it can be used outside this file. The section title is marked
 * as a heading, and the blocks follow in their given order.
 */
@Composable
internal fun SectionView(section: LegalDocument.Section, onTarget: (LegalLinks.Target) -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 28.dp),
    ) {
        Text(
            text = section.title,
            modifier = Modifier.semantics { heading() },
            style =
                TextStyle(
                    fontSize = 20.sp,
                    lineHeight = 26.sp,
                    fontWeight = FontWeight.Bold,
                    color = BkColor.ink,
                ),
        )
        section.blocks.forEach { block -> BlockView(block = block, onTarget = onTarget) }
    }
}

/**
 * The link-aware text is built once and laid out according to the block style. A subheading is a
 * semibold heading, a paragraph is body text, and a bullet is a marker beside the text.
 */
@Composable
private fun BlockView(block: LegalDocument.Block, onTarget: (LegalLinks.Target) -> Unit) {
    val text = linkedText(block, onTarget)
    val bodyStyle =
        TextStyle(
            fontSize = 16.sp,
            lineHeight = 23.sp,
            color = BkColor.ink,
        )
    when (block.style) {
        LegalDocument.BlockStyle.SUBHEADING ->
            Text(
                text = text,
                modifier = Modifier
                    .padding(top = BkCustomer.Spacing.l)
                    .semantics { heading() },
                style =
                    TextStyle(
                        fontSize = 17.sp,
                        lineHeight = 23.sp,
                        fontWeight = FontWeight.SemiBold,
                        color = BkColor.ink,
                    ),
            )
        LegalDocument.BlockStyle.PARAGRAPH ->
            Text(text = text, modifier = Modifier.padding(top = 10.dp), style = bodyStyle)
        LegalDocument.BlockStyle.BULLET ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = BkCustomer.Spacing.s),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The bullet glyph is removed from accessibility, so screen readers read only the
                // item text.
                Text("•", modifier = Modifier.clearAndSetSemantics { }, style = bodyStyle.copy(
                    color = BkColor.muted,
                    fontWeight = FontWeight.Bold,
                ),
                )
                // The weight makes the text take the width left after the bullet and wrap there
                // instead of under it.
                Text(text = text, modifier = Modifier.weight(1f), style = bodyStyle)
            }
    }
}

/**
 * Builds the block's annotated string: every published link becomes a clickable
 * [LinkAnnotation] over its matched range; the rest of the text stays plain.
 */
@Composable
private fun linkedText(
    block: LegalDocument.Block,
    onTarget: (LegalLinks.Target) -> Unit,
): AnnotatedString {
    // The loop below needs these ranges sorted ascending, non-overlapping and within the text.
    // Otherwise substring throws or text would be repeated.
    val ranges = LegalLinks.ranges(block.text, block.links)
    // Without links the builder is skipped and the text is returned unchanged.
    if (ranges.isEmpty()) return AnnotatedString(block.text)

    // One style shared by all links of the block.
    val linkStyle = TextLinkStyles(
        style = SpanStyle(
            color = BkColor.azure2,
            textDecoration = TextDecoration.Underline,
        ),
    )
    // For "See section 4 now" with range 4..12, this appends "See ", then "section 4" as a link,
    // and sets the cursor to 13. The final append then adds " now".
    return buildAnnotatedString {
        var cursor = 0
        ranges.forEach { (range, target) ->
            append(block.text.substring(cursor, range.first))
            // The tag is the range text, such as "4..12". The listener calls onTarget directly, so
            // clicks do not depend on the tag.
            pushLink(
                LinkAnnotation.Clickable(
                    tag = range.toString(),
                    styles = linkStyle,
                    linkInteractionListener = { onTarget(target) },
                ),
            )
            append(block.text.substring(range.first, range.last + 1))
            pop()
            // IntRange.last is inclusive, so plain text resumes one character after it.
            cursor = range.last + 1
        }
        append(block.text.substring(cursor))
    }
}
