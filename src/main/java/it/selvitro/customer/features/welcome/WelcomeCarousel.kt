/*
 * Shows a three-page welcome pager with a top bar, page dots and a bottom action block, and layers
 * a sign-in entry and a language bottom sheet over it. WelcomeCarousel owns the pager state and
 * two saveable flags, authOpen and languageOpen. The buttons and the back handler either set those
 * flags or scroll the pager. onFinish is reached from skip, from the primary button on the last
 * page and from a successful sign-in. TopBar uses a custom multi-content Layout to pin language to
 * the left and skip to the right, and draws the wordmark only when it can stay centred.
 * WelcomeSlide measures its text first and gives the art whatever visible height is left, inside a
 * scrolling column.
 */
package it.selvitro.customer.features.welcome

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MultiContentMeasurePolicy
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.invisibleToUser
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkPrimaryButton
import it.selvitro.customer.R
import it.selvitro.customer.design.BkCustomer
import it.selvitro.customer.design.FitText
import it.selvitro.customer.design.LocalAppLanguage
import it.selvitro.customer.features.auth.SignInContext
import it.selvitro.customer.features.auth.SignInEntry
import it.selvitro.customer.features.profile.LanguageContent
import java.util.Locale
import kotlinx.coroutines.launch

// Carosello di benvenuto a tre pagine: «Salta» in alto e «Ce l'ho già» sotto il bottone
// primario su tutte le pagine; «Non hai ancora un account?» è visibile solo sull'ultima.
@OptIn(ExperimentalMaterial3Api::class, ExperimentalComposeUiApi::class)
@Composable
fun WelcomeCarousel(
    // Pagina di partenza, ricondotta all'intervallo delle pagine esistenti.
    startPage: Int,
    onFinish: () -> Unit,
) {
    // Out-of-range starts are clamped, so startPage 5 opens page 2 and -1 opens page 0. The page
    // count of 3 is repeated in LAST_PAGE and in Dots, so changing the number of slides means
    // updating all three.
    val pagerState = rememberPagerState(initialPage = startPage.coerceIn(0, LAST_PAGE), pageCount = { 3 })
    // Clicks and the back handler are not suspend functions, so page animations are launched in
    // this composition-bound scope.
    val scope = rememberCoroutineScope()
    // Used only by the back handler to reach the hosting activity.
    val context = LocalContext.current
    // Ingresso di accesso aperto da «Ce l'ho già».
    var authOpen by rememberSaveable { mutableStateOf(false) }
    // Sheet della lingua aperto dal pulsante in alto.
    var languageOpen by rememberSaveable { mutableStateOf(false) }

    // Reading currentPage during composition means the button label, the dots and the last-page
    // caption recompose whenever the pager's current page changes.
    val page = pagerState.currentPage
    // «Indietro»: torna alla pagina precedente; sulla prima chiude l'activity.
    BackHandler {
        // The handler reads pagerState.currentPage at press time rather than the captured page, so
        // it acts on the latest position: from page 2 it animates to 1, and from page 1 it
        // animates to 0.
        when {
            // On page 0 the else branch finishes the activity. If findActivity returns null, the
            // press does nothing.
            pagerState.currentPage > 0 -> scope.launch { pagerState.animateScrollToPage(pagerState.currentPage - 1) }
            else -> context.findActivity()?.finish()
        }
    }

    // The background comes before the inset paddings, so the screen colour extends under the
    // status and navigation bars while the content stays inside them.
    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .background(BkColor.screen)
                .testTag("screen.welcome")
                .windowInsetsPadding(WindowInsets.statusBars)
                .windowInsetsPadding(WindowInsets.navigationBars),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Skip calls onFinish directly, with the same effect as the primary button on the last
        // page.
        TopBar(
            onLanguage = { languageOpen = true },
            onSkip = onFinish,
        )

        // weight(1f) gives the pager all the height left over after the top bar, the dots and the
        // action column.
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.weight(1f).fillMaxWidth(),
            // La chiave di una pagina è il suo indice.
            key = { it },
        ) { p ->
            when (p) {
                // Every slide requests the Large art size, and the else branch covers page 2 and
                // any higher index.
                0 -> WelcomeSlide(
                    title = stringResource(R.string.welcome_slide1_title),
                    text = stringResource(R.string.welcome_slide1_text),
                    artSize = WelcomeArtSize.Large,
                    art = { WelcomeArtPeople() },
                )
                1 -> WelcomeSlide(
                    title = stringResource(R.string.welcome_slide2_title),
                    text = stringResource(R.string.welcome_slide2_text),
                    artSize = WelcomeArtSize.Large,
                    art = { WelcomeArtCalendar() },
                )
                else -> WelcomeSlide(
                    title = stringResource(R.string.welcome_slide3_title),
                    text = stringResource(R.string.welcome_slide3_text),
                    artSize = WelcomeArtSize.Large,
                    art = { WelcomeArtBell() },
                )
            }
        }

        // The dots follow the same page value as the label and the caption, so all three change
        // together.
        Dots(page)

        // The action block sits below the pager and stays in place while the slides are swiped.
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 28.dp)
                    .padding(top = 18.dp, bottom = 14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // CTA primario: sull'ultima pagina chiude il carosello, altrimenti passa alla
            // pagina successiva; l'etichetta segue la stessa regola.
            BkPrimaryButton(
                stringResource(
                    when (page) {
                        // The label comes from the composed page: page 2 shows the start text, and
                        // pages 0 and 1 show the next text.
                        LAST_PAGE ->
                            R.string.welcome_start
                        else -> R.string.common_next
                    },
                ),
                {
                    // The click reads pagerState.currentPage at tap time rather than the page
                    // value captured when the label was composed.
                    if (pagerState.currentPage == LAST_PAGE) {
                        // On the last page the primary button leaves the carousel through the same
                        // callback used by skip.
                        onFinish()
                    } else {
                        // From page 0 this animates to page 1, and from page 1 to page 2.
                        scope.launch { pagerState.animateScrollToPage(pagerState.currentPage + 1) }
                    }
                },
                modifier =
                    Modifier
                        .heightIn(min = BkCustomer.Size.minTouch)
                        .testTag("welcome.primary"),
            )
            // «Ce l'ho già»: presente su ogni pagina, apre l'ingresso di accesso.
            Box(
                modifier =
                    Modifier
                        .heightIn(min = BkCustomer.Size.minTouch)
                        .clickable(role = Role.Button) { authOpen = true }
                        .testTag("welcome.have-booking"),
                contentAlignment = Alignment.Center,
            ) {
                // The link is wrapped in a Box with a minimum touch height, so the tap target
                // meets BkCustomer.Size.minTouch even when the text is shorter.
                Text(
                    text = stringResource(R.string.welcome_have_booking),
                    style =
                        TextStyle(
                            color = BkColor.azure2,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Medium,
                            textAlign = TextAlign.Center,
                        ),
                    modifier = Modifier.padding(horizontal = 8.dp),
                )
            }
            // Lo spazio resta occupato su ogni pagina per non far saltare il layout; il testo
            // è visibile e raggiungibile dall'accessibilità solo sull'ultima pagina.
            val alphaMod =
                if (page == LAST_PAGE) {
                    // Full opacity on the last page, so the caption is both visible and announced.
                    Modifier.alpha(1f)
                } else {
                    // alpha 0 hides the pixels but keeps the measured size, and invisibleToUser
                    // keeps accessibility services from reading text nobody can see.
                    Modifier.alpha(0f).semantics(mergeDescendants = false) { invisibleToUser() }
                }
            // The caption is always composed and measured, so the action block has the same height
            // on every page.
            Text(
                text = stringResource(R.string.welcome_no_account),
                style =
                    TextStyle(
                        color = BkColor.muted,
                        fontSize = 14.sp,
                        textAlign = TextAlign.Center,
                    ),
                modifier = alphaMod,
            )
        }
    }

    // Ingresso di accesso, mostrato finché authOpen è attivo.
    SignInEntry(
        visible = authOpen,
        context = SignInContext.Welcome,
        onDismiss = {
            authOpen = false
        },
        onFinished = onFinish,
    )

    // Sheet della lingua: titolo come intestazione e scelta della lingua del profilo.
    if (languageOpen) {
        // The sheet is composed only while languageOpen is true. skipPartiallyExpanded makes it
        // open straight to full height, and dismissing it by swipe or scrim clears the flag.
        ModalBottomSheet(
            onDismissRequest = { languageOpen = false },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            containerColor = BkColor.screen,
        ) {
            // The title reuses the profile_language string, the same one that labels the top-bar
            // pill for accessibility.
            Text(
                text = stringResource(R.string.profile_language),
                style =
                    TextStyle(
                        color = BkColor.ink,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center,
                    ),
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(bottom = BkCustomer.Spacing.s)
                        .semantics { heading() },
            )
            // Picking a language closes the sheet. The pill code in TopBar reads LocalAppLanguage
            // and changes only if that local changes.
            LanguageContent(onApplied = { languageOpen = false })
        }
    }
}

// Barra in alto su una riga: lingua a sinistra, «Salta» a destra e il marchio al centro,
// che viene omesso quando non c'è spazio per tenerlo centrato.
@Composable
private fun TopBar(
    onLanguage: () -> Unit,
    onSkip: () -> Unit,
) {
    // The language code shown in the pill comes from the composition local, not from the device
    // locale.
    val lang = LocalAppLanguage.current
    // The description is resolved here because stringResource is composable and cannot be called
    // inside the semantics lambda.
    val languageDesc = stringResource(R.string.profile_language)
    // Distanza minima tra il marchio e ciascun lato.
    val gap = 8.dp
    // The order of the contents list fixes the order of the destructured measurable lists below:
    // wordmark, then language, then skip.
    Layout(
        contents =
            listOf<@Composable () -> Unit>(
                {
                    // The wordmark is always measured, even in layouts where it is not placed.
                    WelcomeWordmark()
                },
                {
                    // The outer Box carries the click, the minimum touch height and the single
                    // content description for the whole pill.
                    Box(
                        modifier =
                            Modifier
                                .heightIn(min = BkCustomer.Size.minTouch)
                                .clickable(role = Role.Button, onClick = onLanguage)
                                .semantics { contentDescription = languageDesc }
                                .testTag("welcome.language"),
                        contentAlignment = Alignment.Center,
                    ) {
                        // clearAndSetSemantics removes the icon and text semantics, so a screen
                        // reader announces only the Box's description and not the raw language
                        // code.
                        Row(
                            modifier =
                                Modifier
                                    .height(38.dp)
                                    .background(BkColor.card2, CircleShape)
                                    .border(1.dp, BkColor.line, CircleShape)
                                    .padding(horizontal = 12.dp)
                                    .clearAndSetSemantics { },
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Decorative only; the pill's meaning is given by the Box description.
                            Icon(
                                imageVector = Icons.Outlined.Language,
                                contentDescription = null,
                                modifier = Modifier.size(18.dp),
                                tint = BkColor.muted,
                            )
                            // Locale.ROOT keeps the uppercasing independent of the device locale,
                            // so a code containing i never picks up locale-specific casing rules.
                            Text(
                                text = lang.uppercase(Locale.ROOT),
                                style =
                                    TextStyle(
                                        color = BkColor.muted,
                                        fontSize = 15.sp,
                                        fontWeight = FontWeight.SemiBold,
                                    ),
                            )
                        }
                    }
                },
                {
                    // The width is bounded between the touch minimum and 160 dp, which caps how
                    // much room skip can take from the wordmark's centring check.
                    Box(
                        modifier =
                            Modifier
                                .heightIn(min = BkCustomer.Size.minTouch)
                                .widthIn(min = BkCustomer.Size.minTouch, max = 160.dp)
                                .clickable(role = Role.Button, onClick = onSkip)
                                .testTag("welcome.skip"),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The same muted colour as the language pill keeps both side controls
                        // visually secondary to the wordmark.
                        val style =
                            TextStyle(
                                color = BkColor.muted,
                                fontSize = 16.sp,
                            )
                        FitText(
                            text = AnnotatedString(stringResource(R.string.common_skip)),
                            style = style,
                            minScale = 0.7f,
                        )
                    }
                },
            ),
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(horizontal = BkCustomer.Spacing.page)
                .padding(top = BkCustomer.Spacing.s)
                .heightIn(min = 60.dp),
    ) { (wordmarkMeasurables, languageMeasurables, skipMeasurables), constraints ->
        val looser = constraints.copy(minWidth = 0, minHeight = 0)
        // Measuring with zero minimums lets each child keep its natural size. Otherwise
        // fillMaxWidth would set minWidth to the full width and force every child that wide.
        val language = languageMeasurables.first().measure(looser)
        val skip = skipMeasurables.first().measure(looser)
        // If there is no room to centre it, the wordmark's measured size is used only by the fit
        // check and the height, and the wordmark is never placed.
        val wordmark = wordmarkMeasurables.first().measure(looser)
        // Il marchio resta centrato solo se i due lati, entrambi larghi quanto il maggiore,
        // più il marchio e i due gap stanno nella larghezza disponibile.
        val fits = maxOf(language.width, skip.width) * 2 + wordmark.width + gap.roundToPx() * 2 <= constraints.maxWidth
        // Doubling the wider side reserves equal room on both sides, so a centred wordmark cannot
        // overlap either control. With maxWidth 360 px, language 100, skip 80, wordmark 120 and a
        // 16 px gap: 200 + 120 + 32 = 352 ≤ 360, so it fits. A 130 px wordmark would give 362 and
        // be dropped. The bar height then ignores the dropped wordmark but never goes below the 60
        // dp minimum from the modifier.
        val height = maxOf(language.height, skip.height, if (fits) wordmark.height else 0, constraints.minHeight)
        // The bar always takes the full available width, so skip can be right-aligned against it.
        layout(constraints.maxWidth, height) {
            // Children are centred vertically with integer division, so an odd height difference
            // leaves the extra pixel below.
            language.place(0, (height - language.height) / 2)
            // Skip is right-aligned by subtracting its own width from the full width.
            skip.place(constraints.maxWidth - skip.width, (height - skip.height) / 2)
            if (fits) {
                // The wordmark is centred on the whole bar, not on the gap between the two
                // controls. This is why the fit check reserves the wider side on both edges.
                wordmark.place((constraints.maxWidth - wordmark.width) / 2, (height - wordmark.height) / 2)
            }
        }
    }
}

// ── componenti ─────────────────────────────────────────────────────

@Composable
internal fun WelcomeSlide(
    title: String,
    text: String,
    artSize: WelcomeArtSize,
    art: @Composable () -> Unit,
) {
    // maxHeight from this scope is the visible slide height, which the measure policy below needs
    // because the scroll removes any height bound.
    BoxWithConstraints(
        modifier = Modifier.fillMaxSize(),
    ) {
        // Arte sopra e testo sotto in una colonna scorrevole; l'altezza visibile arriva dal
        // BoxWithConstraints perché dentro lo scroll i vincoli in altezza sono illimitati.
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Two separate contents let the policy measure the text before deciding the art
            // height.
            Layout(
                contents =
                    listOf<@Composable () -> Unit>(
                        {
                            // The padding sits inside the fixed art constraints, so the drawn art
                            // is smaller than artHeight by the vertical padding.
                            WelcomeArt(
                                size = artSize,
                                modifier =
                                    Modifier
                                        .padding(horizontal = 28.dp, vertical = BkCustomer.Spacing.s),
                            ) { art() }
                        },
                        { SlideText(title, text) },
                    ),
                measurePolicy =
                    remember(this@BoxWithConstraints.maxHeight) {
                        // The policy captures maxHeight and is rebuilt only when the visible
                        // height changes, for example when the window is resized.
                        MultiContentMeasurePolicy { (artMeasurables, textMeasurables), constraints ->
                            val width = constraints.maxWidth
                            // Il testo prende ciò che gli serve, l'arte riempie il resto
                            // dell'altezza visibile senza scendere sotto MIN_ART_HEIGHT.
                            val textPlaceable = textMeasurables.first().measure(Constraints(maxWidth = width))
                            // The text is measured with a bounded width, zero minimums and
                            // unbounded height, so it reports its natural height. With 600 px
                            // visible and 200 px of text, the art gets 400 px. With 500 px of
                            // text, the art would get 100 px, which is raised to the
                            // MIN_ART_HEIGHT floor.
                            val artHeight =
                                (this@BoxWithConstraints.maxHeight.roundToPx() - textPlaceable.height).coerceAtLeast(MIN_ART_HEIGHT.roundToPx())
                            // Fixed constraints force the art to exactly the full width and the
                            // computed height, whatever its own preferred size.
                            val artPlaceable = artMeasurables.first().measure(Constraints.fixed(width, artHeight))
                            // The reported height is art plus text, so when the art is held at its
                            // floor the total exceeds the visible height and the column scrolls.
                            layout(width, artPlaceable.height + textPlaceable.height) {
                                artPlaceable.place(0, 0)
                                // The text starts directly below the art, with no gap apart from
                                // the paddings on both blocks.
                                textPlaceable.place(0, artPlaceable.height)
                            }
                        }
                    },
            )
        }
    }
}

/**
 * The minimum height and the top padding keep the title at a similar position across slides whose
 * texts differ in length.
 */
@Composable
private fun SlideText(
    title: String,
    text: String,
) {
    Column(
        modifier =
            Modifier
                // Altezza minima fissa, così il blocco di testo occupa lo stesso spazio su
                // ogni slide.
                .fillMaxWidth()
                .heightIn(min = 136.dp)
                .padding(horizontal = 32.dp)
                .padding(top = BkCustomer.Spacing.m),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Marking the title as a heading lets screen-reader users move from slide title to slide
        // title.
        Text(
            text = title,
            style =
                TextStyle(
                    color = BkColor.ink,
                    fontSize = 28.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    lineHeight = 33.sp,
                ),
            modifier = Modifier.semantics { heading() },
        )
        // The body text follows the title, 12 dp below it, with no semantics of its own beyond its
        // text.
        Text(
            text = text,
            style =
                TextStyle(
                    color = BkColor.muted,
                    fontSize = 16.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 22.sp,
                ),
        )
    }
}

/**
 * The dot count of 3 matches the pager's page count and LAST_PAGE.
 */
@Composable
private fun Dots(page: Int) {
    // The arguments are one-based, so page 0 is described with 1 and the total 3.
    val desc = stringResource(R.string.welcome_page_of, page + 1, 3)
    // clearAndSetSemantics replaces the individual dots with the single position description.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(top = BkCustomer.Spacing.m)
                .clearAndSetSemantics { contentDescription = desc },
        horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.Top,
    ) {
        // Only the dot whose index equals page uses the azure colour; the others use line2.
        repeat(3) { i ->
            Box(
                modifier =
                    Modifier
                        .size(9.dp)
                        .background(
                            color = if (i == page) BkColor.azure else BkColor.line2,
                            shape = CircleShape,
                        ),
            )
        }
    }
}

/**
 * This is the index of the third page. It is used for the start-page clamp, the button label, the
 * button action and the caption's visibility.
 */
private const val LAST_PAGE = 2

// Altezza minima dell'arte di una slide; sotto questa soglia la slide scorre.
internal val MIN_ART_HEIGHT = 150.dp

// Risale la catena dei ContextWrapper fino all'Activity, se c'è.
private tailrec fun Context.findActivity(): Activity? =
    when (this) {
        is Activity -> this
        is ContextWrapper -> baseContext.findActivity()
        else -> null
    }
