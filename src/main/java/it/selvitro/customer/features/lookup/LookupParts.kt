/*
 * Shared building blocks for the lookup screens: a near-full-height bottom sheet, its header, the
 * reference and contact input field, the WhatsApp row, the blocked-search card and a width-capped
 * column. LookupSheet hosts the content and is usually topped by LookupSheetHeader. The header
 * measures its title off-screen to choose between a centered one-line layout and a stacked one.
 * LookupField is controlled: its text lives with the caller, and edits, clears and keyboard
 * actions go back through onChange and onIme. Focus state is local to each field, and the caller
 * drives focus through the FocusRequester it passes in.
 */
package it.selvitro.customer.features.lookup

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import it.selvitro.core.design.BkColor
import it.selvitro.customer.R
import it.selvitro.customer.design.BkCustomer
import it.selvitro.customer.design.BkCustomerBrand
import it.selvitro.customer.design.BkIconButton
import it.selvitro.customer.design.BrandLayout
import it.selvitro.customer.design.IconButtonLook
import it.selvitro.customer.design.WhatsAppGlyph

/**
 * Caps the content width in LookupColumn; on wider screens the content is centered.
 */
val LookupMaxWidth = 560.dp

// Testo di sistema ingrandito (fontScale ≥ 1.5).
@Composable
internal fun isLargeText(): Boolean =
    LocalDensity.current.fontScale >= 1.5f

/**
 * Bottom sheet quasi a tutta altezza. `skipPartiallyExpanded`
 * evita lo stato intermedio.
 */
@Composable
internal fun LookupSheet(
    onDismiss: () -> Unit,
    tag: String,
    content: @Composable () -> Unit,
) {
    // Because partial expansion is skipped, the sheet opens straight to its full size; a swipe
    // down or a tap on the scrim calls onDismiss.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        shape = RoundedCornerShape(
            topStart = 20.dp, topEnd = 20.dp, bottomStart = 0.dp, bottomEnd = 0.dp,
        ),
        containerColor = BkColor.screen,
    ) {
        // The sheet takes 94% of the available height, and imePadding keeps the content above the
        // keyboard; the tag lets tests find each sheet by name.
        Box(
            Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.94f)
                .imePadding()
                .testTag(tag),
        ) { content() }
    }
}

/**
 * Intestazione del foglio: annulla, titolo opzionale e marchio
 * (title null = solo marchio).
 */
@Composable
internal fun LookupSheetHeader(
    cancelTitle: String,
    onCancel: () -> Unit,
    title: String? = null,
) {
    // The cancel control is built once and used by both layouts; only one branch runs per
    // composition, so it is drawn once.
    val cancel = @Composable {
        Box(
            Modifier
                .heightIn(min = BkCustomer.Size.minTouch)
                .clickable(role = Role.Button, onClick = onCancel)
                .testTag("lookup.cancel"),
            contentAlignment = Alignment.CenterStart,
        ) {
            // The 17sp size is fixed, while the tap area grows to minTouch through heightIn.
            Text(cancelTitle, style = TextStyle(BkColor.azure2, 17.sp))
        }
    }
    // This is the full-size title style; the one-line layout scales only its fontSize, keeping the
    // colour and weight.
    val titleStyle = TextStyle(BkColor.ink, 22.sp, FontWeight.Bold)
    // The measurer lays text out without composing it, so the title width can be tested at several
    // sizes before anything is drawn.
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current

    // BoxWithConstraints exposes the real maximum width in pixels, which titleRoom needs.
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // Measurement uses the ambient text style overlaid by titleStyle, so any attribute that
        // titleStyle leaves unset comes from LocalTextStyle.
        val textStyle = LocalTextStyle.current.merge(titleStyle)
        // Larghezza per il titolo: margini di pagina e 90dp riservati per lato.
        val titleRoom = constraints.maxWidth - with(density) {
            (BkCustomer.Spacing.page * 2 + 90.dp * 2).roundToPx()
        }
        // Scala con cui il titolo sta su una riga; null se non entra.
        val titleScale = if (title == null) null else {
            // The lambda is remembered on the text, styles and measurer, so it is rebuilt only
            // when one of these changes. Given a factor, it returns the pixel width of the title
            // on one unwrapped line at 22sp × factor; for example, 0.8 measures it at 17.6sp.
            val measure = remember(
                textStyle, titleStyle, measurer, title,
            ) {
                { factor: Float ->
                    measurer.measure(
                        text = title,
                        style = textStyle.copy(fontSize = titleStyle.fontSize * factor),
                        maxLines = 1,
                        softWrap = false,
                    ).size.width
                }
            }
            // HeaderTitleFit receives the room in pixels and the measuring function, and its
            // result alone decides the layout below.
            HeaderTitleFit.scale(titleRoom, measure)
        }
        // The centered layout is used only when the system font scale is below 1.5 and there is
        // either no title or a scale at which it fits. A fontScale of 1.3 with a fitting title
        // stays centered, while 1.5 always switches to the stacked column.
        if (!isLargeText() && (title == null || titleScale != null)) {
            // Titolo su una riga: centrato, con annulla sovrapposto a sinistra.
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = BkCustomer.Spacing.page)
                    .padding(top = 14.dp),
                verticalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.m),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The title or brand is centered in this box, and the cancel control is overlaid
                // at its start edge.
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    if (title != null) {
                        // The 90dp side padding matches the 90dp reserved per side in titleRoom,
                        // so the scaled title never runs under the cancel control. With a title in
                        // this branch titleScale is non-null, so the fallback of 1 does not apply.
                        Text(
                            text = title,
                            style = titleStyle.copy(
                                fontSize = titleStyle.fontSize * (titleScale ?: 1f),
                            ),
                            maxLines = 1,
                            softWrap = false,
                            textAlign = TextAlign.Center,
                            modifier = Modifier
                                .padding(horizontal = 90.dp)
                                .semantics { heading() },
                        )
                    } else {
                        // Without a title, the 44dp brand takes the centre spot instead.
                        BkCustomerBrand(layout = BrandLayout.Stacked, size = 44.dp)
                    }
                    // This is placed after the title, so it sits above it and receives taps at the
                    // left edge.
                    Box(Modifier.align(Alignment.CenterStart)) { cancel() }
                }
                // With a title, a slightly larger 48dp brand goes below the row, spaced by
                // Spacing.m.
                if (title != null) BkCustomerBrand(layout = BrandLayout.Stacked, size = 48.dp)
            }
        } else {
            // Testo grande o titolo troppo largo: annulla, titolo e marchio in colonna.
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = BkCustomer.Spacing.page)
                    .padding(top = 22.dp),
                verticalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.m),
                horizontalAlignment = Alignment.Start,
            ) {
                // In the stacked layout each element gets its own row, aligned to the start.
                cancel()
                if (title != null) {
                    // The title keeps its full size here and is not limited to one line, so it
                    // wraps instead of shrinking.
                    Text(title, style = titleStyle, modifier = Modifier.semantics { heading() })
                }
                // The column aligns to the start, so the brand is centered on its own.
                BkCustomerBrand(
                    layout = BrandLayout.Stacked,
                    size = 44.dp,
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                )
            }
        }
    }
}

/**
 * Campo riferimento o contatto, con etichetta, pulsante per svuotarlo
 * e suggerimento per il riferimento.
 */
@Composable
internal fun LookupField(
    kind: LookupFieldKind,
    text: String,
    onChange: (String) -> Unit,
    hintInside: Boolean,
    invalid: Boolean,
    focusRequester: FocusRequester,
    onIme: () -> Unit,
) {
    // Set by onFocusChanged, this value only drives the border look.
    var focused by remember { mutableStateOf(false) }
    // The kind selects the label, keyboard, hint handling and test tags; only Reference gets the
    // hint.
    val label = stringResource(
        if (kind == LookupFieldKind.Reference) R.string.find_ref_label
        else R.string.find_contact_label,
    )
    // The hint is resolved for both kinds but is shown and read aloud only for the reference
    // field.
    val hint = stringResource(R.string.find_ref_hint)
    val shape = RoundedCornerShape(BkCustomer.Radius.tile)
    val isRef = kind == LookupFieldKind.Reference

    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(label, style = TextStyle(BkColor.ink, 16.sp, FontWeight.SemiBold))
        // The box has a minimum height of 58dp, with one shape shared by the background and border
        // so they line up.
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 58.dp)
                .background(BkColor.card, shape)
                // Bordo più spesso se il campo è a fuoco o non valido.
                .border(
                    width = if (invalid || focused) 1.5.dp else 1.dp,
                    color = when {
                        // Invalid takes precedence: a field that is both focused and invalid shows
                        // the danger colour.
                        invalid -> BkColor.danger
                        focused -> BkColor.azure
                        else -> BkColor.line2
                    },
                    shape = shape,
                )
                .padding(start = BkCustomer.Spacing.l, end = BkCustomer.Spacing.xs),
            horizontalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.s),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight lets the text column take all the width the clear button leaves; the
            // extra 12dp at the bottom makes room for the inline hint.
            Column(
                Modifier
                    .weight(1f)
                    .padding(bottom = if (hintInside && isRef) 12.dp else 0.dp),
            ) {
                // The field is controlled: it shows `text` and passes every edit to onChange, so
                // the caller must store the new value and send it back, or typing has no visible
                // effect.
                BasicTextField(
                    value = text,
                    onValueChange = onChange,
                    singleLine = true,
                    textStyle = TextStyle(BkColor.ink, 18.sp),
                    cursorBrush = SolidColor(BkColor.azure),
                    keyboardOptions = if (isRef) KeyboardOptions(
                        capitalization = KeyboardCapitalization.Characters,
                        autoCorrectEnabled = false,
                        keyboardType = KeyboardType.Ascii,
                        imeAction = ImeAction.Next,
                    ) else KeyboardOptions(
                        capitalization = KeyboardCapitalization.None,
                        autoCorrectEnabled = false,
                        keyboardType = KeyboardType.Email,
                        imeAction = ImeAction.Search,
                    ),
                    keyboardActions = KeyboardActions(
                        onNext = { onIme() }, onSearch = { onIme() },
                    ),
                    decorationBox = { inner ->
                        Box(
                            // Con il suggerimento interno il valore sta in alto;
                            // altrimenti è centrato con 14dp sopra e sotto.
                            modifier = if (isRef && hintInside) Modifier
                                .heightIn(min = 48.dp)
                                .padding(top = 12.dp, bottom = 4.dp)
                            else Modifier.padding(vertical = 14.dp),
                        ) { inner() }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(focusRequester)
                        .onFocusChanged { focused = it.isFocused }
                        .semantics {
                            // Etichetta (e suggerimento) letti dallo screen reader.
                            contentDescription = if (isRef) "$label. $hint" else label
                        }
                        .testTag(if (isRef) "find.ref" else "find.contact"),
                )
                // When shown inside, the hint sits under the value within the bordered box.
                if (isRef && hintInside) {
                    Text(hint, style = TextStyle(BkColor.muted, 14.sp))
                }
            }
            // Pulsante per svuotare, solo con testo presente.
            if (text.isNotEmpty()) {
                // The label is looked up only while the button exists, so an empty field has no
                // clear button at all.
                val clearLabel = stringResource(R.string.common_clear)
                // Remembering the lambda on onChange and focusRequester gives clickable a stable
                // callback across recompositions.
                val clear = remember(onChange, focusRequester) {
                    {
                        // Once the caller applies the empty text, the next composition removes
                        // this button, and focus is requested again so the user can retype at
                        // once.
                        onChange("")
                        // La richiesta di fuoco può fallire: l'errore si ignora.
                        runCatching { focusRequester.requestFocus() }
                        // This makes the lambda return Unit instead of the Result from
                        // runCatching, so it fits as onClick.
                        Unit
                    }
                }
                // The 48dp box is the touch target around the 22dp visible circle.
                Box(
                    Modifier
                        .size(48.dp)
                        .clickable(role = Role.Button, onClick = clear)
                        .semantics { contentDescription = clearLabel }
                        .testTag(if (isRef) "find.ref.clear" else "find.contact.clear"),
                    contentAlignment = Alignment.Center,
                ) {
                    Box(
                        Modifier
                            .size(22.dp)
                            .background(BkColor.faint, CircleShape),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The icon has no description of its own, since the enclosing box already
                        // carries clearLabel.
                        Icon(
                            Icons.Outlined.Close, contentDescription = null,
                            modifier = Modifier.size(14.dp), tint = Color.White,
                        )
                    }
                }
            }
        }
        // Senza suggerimento interno, il riferimento lo mostra sotto il campo.
        if (isRef && !hintInside) {
            // This is the reference hint placed below the box when it is not shown inside.
            Text(hint, style = TextStyle(BkColor.muted, 14.sp))
        }
    }
}

/**
 * Riga WhatsApp: glifo, titolo e freccia. `prominent` la mette in evidenza.
 */
@Composable
internal fun LookupWhatsAppRow(title: String, prominent: Boolean, onClick: () -> Unit) {
    // The row is at least minTouch high, so the whole line is a single tap target.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = BkCustomer.Size.minTouch)
            .clickable(role = Role.Button, onClick = onClick)
            // Logo, testo e freccia sono una sola voce per lo screen reader.
            .semantics(mergeDescendants = true) {}
            .testTag("lookup.whatsapp"),
        horizontalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.m),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The glyph keeps the ok tint in both looks; only the text and arrow change with
        // prominent.
        WhatsAppGlyph(size = 30.dp, tint = BkColor.ok)
        // When prominent, the title uses okInk at SemiBold; otherwise it uses the same azure2
        // colour as the arrow.
        Text(
            title,
            style = TextStyle(
                color = if (prominent) BkCustomer.Colors.okInk else BkColor.azure2,
                fontSize = 16.sp,
                fontWeight = if (prominent) FontWeight.SemiBold else FontWeight.Normal,
            ),
            modifier = Modifier.weight(1f),
        )
        // The auto-mirrored arrow flips in right-to-left layouts, and it is decorative, so the
        // merged row text is what gets announced.
        Icon(
            Icons.AutoMirrored.Outlined.KeyboardArrowRight, contentDescription = null,
            tint = if (prominent) BkColor.muted else BkColor.azure2,
            modifier = Modifier.size(22.dp),
        )
    }
}


/**
 * Avviso di ricerca bloccata, con il pulsante per il contatto WhatsApp.
 */
@Composable
internal fun LookupBlockedCard(onWhatsApp: () -> Unit) {
    // One shape is shared by the amber background and its border.
    val shape = RoundedCornerShape(BkCustomer.Radius.tile)
    // The border is the amber colour at 35% alpha over the amberBg fill.
    Column(
        Modifier
            .fillMaxWidth()
            .background(BkColor.amberBg, shape)
            .border(1.dp, BkColor.amber.copy(alpha = 0.35f), shape)
            .padding(BkCustomer.Spacing.l)
            .testTag("lookup.blocked"),
        verticalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.m),
        horizontalAlignment = Alignment.Start,
    ) {
        // The icon and message are announced as one item; top alignment keeps the icon level with
        // the first line when the message wraps.
        Row(
            Modifier.semantics(mergeDescendants = true) {},
            horizontalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.m),
            verticalAlignment = Alignment.Top,
        ) {
            Icon(
                Icons.Outlined.Schedule, contentDescription = null,
                tint = BkColor.amber, modifier = Modifier.size(20.dp),
            )
            // The weight limits the text to the width left after the icon, so long messages wrap
            // inside the card.
            Text(stringResource(R.string.find_blocked), style = TextStyle(BkCustomer.Colors.amberText, 15.sp), modifier = Modifier.weight(1f))
        }
        // Altezza fissa di 44dp, non minTouch.
        BkIconButton(
            stringResource(R.string.notfound_whatsapp),
            IconButtonLook.Outline(BkCustomer.Colors.okInk, BkColor.ok),
            onClick = onWhatsApp,
            height = 44.dp, radius = 12.dp,
        ) {
            // This fills the button's icon slot, sized down to 18dp to suit the 44dp height.
            WhatsAppGlyph(size = 18.dp, tint = BkColor.ok)
        }
    }
}

/**
 * Contenitore centrato, largo al massimo [LookupMaxWidth].
 */
@Composable
internal fun LookupColumn(content: @Composable () -> Unit) {
    // The outer box spans the full width and centers the capped inner box at the top.
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
        // The order matters: widthIn caps the width, then fillMaxWidth fills up to that cap. On a
        // 400dp screen the content is 400dp wide; on an 800dp screen it is 560dp wide with 120dp
        // on each side.
        Box(Modifier.widthIn(max = LookupMaxWidth).fillMaxWidth()) { content() }
    }
}
