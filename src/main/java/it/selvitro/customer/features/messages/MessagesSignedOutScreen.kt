/*
 * Renders the Messages tab for a signed-out user as one scrolling column: an inline header, a
 * decorative chat-bubble illustration, a title and body, a sign-in button, and a help card whose
 * WhatsApp and phone actions work without an account. The only screen state is the saveable
 * showSignIn flag. The sign-in button sets it, and SignInEntry, composed after the column, reads
 * it as its visibility and clears it on dismiss. Support details come from app content that may be
 * missing, so the help card handles a null support object at every use.
 */
package it.selvitro.customer.features.messages

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.Call
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.BlurredEdgeTreatment
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor
import it.selvitro.customer.R
import it.selvitro.customer.api.AppContent
import it.selvitro.customer.app.LocalAppGraph
import it.selvitro.customer.app.rememberLinkOpener
import it.selvitro.customer.design.BkCustomer
import it.selvitro.customer.design.BkCustomerCard
import it.selvitro.customer.design.BkHeader
import it.selvitro.customer.design.BkIconButton
import it.selvitro.customer.design.BubbleShape
import it.selvitro.customer.design.BubbleTail
import it.selvitro.customer.design.HeaderStyle
import it.selvitro.customer.design.IconButtonLook
import it.selvitro.customer.features.auth.SignInContext
import it.selvitro.customer.features.auth.SignInEntry

/**
 * Messaggi, stato non autenticato: header inline con titolo, illustrazione
 * (due bolle chat + puntini), testo, CTA di accesso e una tessera di aiuto
 * che NON richiede login.
 */
@Composable
fun MessagesSignedOutScreen() {
    val graph = LocalAppGraph.current
    // Either content or support can be null here, and the null is passed straight through to
    // MessagesHelpCard.
    val support = graph.appState.content?.support
    // rememberSaveable keeps the sheet's open or closed state when the activity is recreated, so
    // an open sign-in sheet stays open after rotation.
    var showSignIn by rememberSaveable { mutableStateOf(false) }

    // The bottom padding comes after verticalScroll, so it sits inside the scrolled content and
    // adds space after the help card rather than shrinking the viewport.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(BkColor.screen)
            .verticalScroll(rememberScrollState())
            .testTag("screen.messages")
            .padding(bottom = BkCustomer.Spacing.xl),
        verticalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.xl),
    ) {
        BkHeader(
            title = stringResource(R.string.tab_messages),
            style = HeaderStyle.Inline,
        )

        // Illustrazione + copy + CTA.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = BkCustomer.Spacing.xl),
            verticalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.l),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The artwork clears its own semantics, so screen readers go from the header straight
            // to the title below.
            MessagesBubblesArt()
            // heading() lets accessibility users jump to this title with heading navigation.
            Text(
                text = stringResource(R.string.messages_signed_out_title),
                style = TextStyle(
                    color = BkColor.ink,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                ),
                modifier = Modifier.semantics { heading() },
            )
            Text(
                text = stringResource(R.string.messages_signed_out_body),
                style = TextStyle(
                    color = BkColor.muted,
                    fontSize = 16.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 22.sp,
                ),
            )
            // The click only sets the flag. Nothing is opened here, and SignInEntry reacts to the
            // new value on the next recomposition.
            BkIconButton(
                text = stringResource(R.string.common_sign_in),
                look = IconButtonLook.Primary,
                onClick = { showSignIn = true },
                modifier = Modifier
                    .widthIn(max = 260.dp)
                    .padding(top = BkCustomer.Spacing.s)
                    .testTag("messages.signIn"),
                height = 52.dp,
                verticalPadding = 14.dp,
                fontSize = 17.sp,
            )
        }

        // The screen always passes a non-null subtitle, so the subtitle branch in the card always
        // renders here.
        MessagesHelpCard(
            support = support,
            subtitle = stringResource(R.string.messages_team_answers),
        )
    }

    // This sits outside the scrolling Column, so the sheet is not part of the scrolled content.
    // onDismiss resets the flag, so a second tap on the button sets it from false to true again
    // and reopens it.
    SignInEntry(
        visible = showSignIn,
        context = SignInContext.Sheet,
        onDismiss = { showSignIn = false },
    )
}

// ─── Tessera aiuto (solo azioni dirette) ─────────────────────────────────────

@Composable
fun MessagesHelpCard(
    support: AppContent.Support?,
    subtitle: String?,
) {
    val opener = rememberLinkOpener()
    // The prefill text is resolved here because stringResource is composable and cannot be called
    // inside the non-composable onClick lambda.
    val whatsAppPrefill = stringResource(R.string.support_whatsapp_prefill)

    // Padding comes before fillMaxWidth, so the page margin lies outside the card and the card
    // fills the remaining width.
    BkCustomerCard(
        modifier = Modifier
            .padding(horizontal = BkCustomer.Spacing.page)
            .fillMaxWidth(),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.m)) {
            Text(
                text = stringResource(R.string.messages_need_help),
                style = TextStyle(
                    color = BkColor.ink,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                ),
                modifier = Modifier.semantics { heading() },
            )
            // A null subtitle leaves the row out entirely, with no empty gap from spacedBy.
            if (subtitle != null) {
                Text(
                    text = subtitle,
                    style = TextStyle(color = BkColor.muted, fontSize = 15.sp),
                )
            }
            // The URL is null when support or its whatsappUrl is missing, and it goes to
            // opener.whatsapp unchanged together with the prefill text.
            BkIconButton(
                text = stringResource(R.string.messages_chat_whatsapp),
                look = IconButtonLook.Outline(
                    tint = BkCustomer.Colors.okInk,
                    border = BkColor.ok,
                ),
                leading = {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.Chat,
                        contentDescription = null,
                        tint = BkCustomer.Colors.okInk,
                        modifier = Modifier.size(15.dp),
                    )
                },
                onClick = { opener.whatsapp(support?.whatsappUrl, whatsAppPrefill) },
                height = 48.dp,
                verticalPadding = 12.dp,
            )
            // The icon has no contentDescription, so the button's text is the only spoken label.
            BkIconButton(
                text = stringResource(R.string.messages_call),
                look = IconButtonLook.Outline(
                    tint = BkColor.muted,
                    border = BkColor.line2,
                ),
                leading = {
                    Icon(
                        imageVector = Icons.Filled.Call,
                        contentDescription = null,
                        tint = BkColor.muted,
                        modifier = Modifier.size(15.dp),
                    )
                },
                // Numero di riserva quando il contenuto remoto non fornisce un telefono.
                onClick = { opener.dial(support?.phone ?: "+39 555 010 0100") },
                height = 48.dp,
                verticalPadding = 12.dp,
            )
        }
    }
}

// ─── Illustrazione: due bolle chat + puntini sopra un alone ──────────────────

@Composable
fun MessagesBubblesArt() {
    // clearAndSetSemantics with an empty block removes all semantics from this Box and its
    // children. The children are centered and drawn in order, so each later Box paints over the
    // earlier ones: halo, ground shadow, back bubble, then front bubble.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(200.dp)
            .clearAndSetSemantics { },
        contentAlignment = Alignment.Center,
    ) {
        // Alone radiale.
        Box(
            modifier = Modifier
                .size(240.dp)
                .background(
                    Brush.radialGradient(
                        listOf(
                            BkColor.glow.copy(alpha = BkColor.glow.alpha * 0.5f),
                            Color.Transparent,
                        ),
                    ),
                    CircleShape,
                ),
        )
        // Ombra a terra.
        Box(
            modifier = Modifier
                .offset(y = 70.dp)
                .size(width = 150.dp, height = 12.dp)
                .blur(7.dp, edgeTreatment = BlurredEdgeTreatment.Unbounded)
                .background(BkColor.glow, CircleShape),
        )
        // Bolla secondaria (dietro, destra), tail in basso a trailing.
        val backBubble = BubbleShape(tail = BubbleTail.BottomTrailing, radius = 38.dp, tailSize = 20.dp)
        // This bubble is declared before the front one, so it is drawn underneath. Shadow precedes
        // background so the shadow follows the bubble shape, and border comes last so it strokes
        // on top of the fill. Offset 42,20 from center gives horizontal bounds of -4 to 88dp.
        Box(
            modifier = Modifier
                .offset(x = 42.dp, y = 20.dp)
                .size(width = 92.dp, height = 78.dp)
                .shadow(10.dp, backBubble, ambientColor = BkColor.line2, spotColor = BkColor.line2)
                .background(Brush.verticalGradient(listOf(BkColor.card, BkColor.card2)), backBubble)
                .border(1.dp, BkColor.line, backBubble),
            contentAlignment = Alignment.Center,
        ) {
            // Azure dots stand out on this bubble's light card gradient.
            Dots(color = BkColor.azure)
        }
        // Bolla principale (davanti, sinistra), tail in basso a leading.
        val frontBubble = BubbleShape(tail = BubbleTail.BottomLeading, radius = 42.dp, tailSize = 22.dp)
        // This bubble has offset -28,-14 and a width of 104, so it spans -80 to 24dp horizontally.
        // It overlaps the back bubble by 28dp (24 minus -4) and covers its left part. It has no
        // border, only the gradient fill and a glow-colored shadow.
        Box(
            modifier = Modifier
                .offset(x = (-28).dp, y = (-14).dp)
                .size(width = 104.dp, height = 88.dp)
                .shadow(14.dp, frontBubble, ambientColor = BkColor.glow, spotColor = BkColor.glow)
                .background(Brush.verticalGradient(BkColor.primaryGradient), frontBubble),
            contentAlignment = Alignment.Center,
        ) {
            // White dots contrast with the primary gradient fill.
            Dots(color = Color.White)
        }
    }
}

/**
 * Draws three equal dots in a row. With the defaults the row is 3×9 + 2×7 = 41dp wide, and the
 * parent bubble's contentAlignment centers it.
 */
@Composable
private fun Dots(
    color: Color,
    size: androidx.compose.ui.unit.Dp = 9.dp,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(7.dp)) {
        // The repeat index is unused because all three dots are identical.
        repeat(3) {
            Box(
                modifier = Modifier
                    .size(size)
                    .background(color, CircleShape),
            )
        }
    }
}
