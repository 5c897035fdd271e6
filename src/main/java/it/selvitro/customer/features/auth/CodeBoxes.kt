/*
 * Collects a numeric one-time code through one hidden text field and draws it as a row of separate
 * boxes. Keyboard typing and SMS autofill both send text through the same local accept function.
 * accept writes the text to the shared EmailCodeModel and calls the completion callback once the
 * code is full. The boxes and the field's accessibility description are rebuilt on each
 * recomposition from the model's code, length and phase. As a result, the model is the only place
 * the entered digits are kept.
 */
package it.selvitro.customer.features.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.AutofillNode
import androidx.compose.ui.autofill.AutofillType
import androidx.compose.ui.composed
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalAutofill
import androidx.compose.ui.platform.LocalAutofillTree
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

import it.selvitro.core.design.BkColor
import it.selvitro.customer.R
import it.selvitro.customer.design.BkCustomer
import it.selvitro.customer.design.fixedSp

import kotlin.math.min

/**
 * A row of code boxes that mirrors the text of a single, nearly invisible `BasicTextField`.
 *
 * The field receives keyboard input, SMS one-time-code autofill ([Modifier.codeAutofill]) and
 * focus; the boxes only display the buffer. Accessibility sees one node whose description
 * carries the number of entered digits.
 */
@Composable
fun CodeBoxes(
    model: EmailCodeModel,
    onComplete: (String) -> Unit,
    modifier: Modifier = Modifier,
    autoFocus: Boolean = true,
    focusRequester: FocusRequester = remember { FocusRequester() },
) {
    // Locked is tested by type, so any Locked value disables input. Invalid is compared by
    // equality.
    val locked = model.phase is EmailCodeModel.Phase.Locked
    val invalid = model.phase == EmailCodeModel.Phase.Invalid
    var hasFocus by remember { mutableStateOf(false) }
    val keyboard = LocalSoftwareKeyboardController.current
    // The latest onComplete is read through this state, so callbacks captured in an earlier
    // composition never call a stale lambda.
    val currentOnComplete = rememberUpdatedState(onComplete)
    // The description is rebuilt with the current digit count and the expected length. For
    // example, three of six digits entered gives arguments 3 and 6.
    val a11yDescription = stringResource(R.string.auth_code_a11y, model.code.length, model.length)

    // Stores the new text and fires onComplete only when this write changed the code and
    // filled the buffer while it can still be submitted.
    fun accept(next: String) {
        // The code is read back after the assignment, so the comparison uses whatever value the
        // model actually holds after the write.
        val before = model.code
        model.setCode(next)
        val after = model.code
        // Requiring a real change stops a repeated write of the same full code from submitting
        // twice. Requiring the Editing phase and canSubmit blocks submission while the model is in
        // any other state.
        if (after != before &&
            after.length == model.length &&
            model.phase == EmailCodeModel.Phase.Editing &&
            model.canSubmit
        ) {
            currentOnComplete.value(after)
        }
    }

    // Focus the field and raise the keyboard once on entry.
    if (autoFocus) {
        // The Unit key makes this run once when the composable enters composition, not on every
        // recomposition.
        LaunchedEffect(Unit) {
            // runCatching lets a failed focus request pass, so the keyboard is still asked to
            // show.
            runCatching { focusRequester.requestFocus() }
            keyboard?.show()
        }
    }

    // Tapping anywhere on the row refocuses the field and reopens the keyboard without a ripple.
    // While the phase is Locked, taps do nothing.
    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            .height(CodeBoxMetrics.height)
            .testTag("code.boxes")
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                enabled = !locked,
                onClick = {
                    runCatching { focusRequester.requestFocus() }
                    keyboard?.show()
                },
            ),
    ) {
        // The width comes from the measured maxWidth and the box count, so the row adapts to the
        // space it is given.
        val boxWidth = CodeBoxMetrics.boxWidth(maxWidth, model.length)

        // Pure mirror of the buffer — never gets IME input directly. Its own semantics are
        // cleared so TalkBack walks one focusable node, not n boxes + the field.
        Row(
            modifier = Modifier
                .align(Alignment.Center)
                .clearAndSetSemantics {},
            horizontalArrangement = Arrangement.spacedBy(CodeBoxMetrics.spacing),
        ) {
            // One box is drawn per expected digit. getOrNull gives null for every position past
            // the end of the entered code.
            repeat(model.length) { index ->
                val digit = model.code.getOrNull(index)
                // The active box is the first empty one. With length 6 and code "123", index 3 is
                // active. With "123456", min picks index 5, but that box holds a digit, so no box
                // is active.
                val isActive = !locked && !invalid && hasFocus &&
                    index == min(model.code.length, model.length - 1) && digit == null
                val shape = RoundedCornerShape(BkCustomer.Radius.tile)
                // The order sets precedence: a Locked phase overrides Invalid, Invalid overrides
                // the active highlight, and the highlight overrides the filled ink border.
                val borderColor = when {
                    locked -> BkColor.line2
                    invalid -> BkColor.danger
                    isActive -> BkColor.azure
                    digit != null -> BkColor.ink
                    else -> BkColor.line2
                }
                // Active, invalid and filled-while-unlocked boxes get the 1.5dp border. Empty
                // inactive boxes and every box while locked get 1dp, unless the phase is Invalid.
                val borderWidth =
                    if (isActive || invalid || (digit != null && !locked)) 1.5.dp else 1.dp
                Box(
                    modifier = Modifier
                        .size(width = boxWidth, height = CodeBoxMetrics.height)
                        .background(
                            color = if (locked) BkColor.card2 else BkColor.card,
                            shape = shape,
                        )
                        .border(borderWidth, borderColor, shape),
                    contentAlignment = Alignment.Center,
                ) {
                    if (digit != null) {
                        // The font is 60% of the box width, capped at 30. A 40dp box gets 24, and
                        // a 60dp box is capped at 30.
                        Text(
                            text = digit.toString(),
                            style = TextStyle(
                                color = if (locked) BkColor.faint else BkColor.ink,
                                fontSize = fixedSp(min(30f, boxWidth.value * 0.6f)),
                                fontFamily = FontFamily.Monospace,
                            ),
                        )
                    } else if (isActive) {
                        // Thin caret bar in the active empty box.
                        Box(
                            modifier = Modifier
                                .size(width = 2.dp, height = 28.dp)
                                .background(BkColor.azure),
                        )
                    }
                }
            }
        }

        // The value is rebuilt from model.code on every composition, so the field only ever shows
        // what the model accepted. The cursor is collapsed at the end, so typing appends and
        // backspace removes the last digit.
        val textFieldValue = TextFieldValue(
            text = model.code,
            selection = TextRange(model.code.length),
        )
        // matchParentSize stacks the field over the whole row, so taps and autofill land on it.
        // The transparent text and cursor leave the boxes as the only visible rendering. The
        // NumberPassword keyboard offers digits only.
        BasicTextField(
            value = textFieldValue,
            onValueChange = { next -> accept(next.text) },
            modifier = Modifier
                .matchParentSize()
                .alpha(0.02f) // nearly invisible: the boxes above show the code
                .codeAutofill { raw -> accept(raw) }
                .focusRequester(focusRequester)
                .onFocusChanged { hasFocus = it.isFocused }
                .semantics { contentDescription = a11yDescription }
                .testTag("code.field"),
            enabled = !locked,
            singleLine = true,
            textStyle = TextStyle(color = Color.Transparent),
            cursorBrush = SolidColor(Color.Transparent),
            keyboardOptions = KeyboardOptions(
                autoCorrectEnabled = false,
                keyboardType = KeyboardType.NumberPassword,
                imeAction = ImeAction.Done,
            ),
        )
    }
}

/**
 * Registers an [AutofillNode] for SMS one-time codes in the autofill tree, keeps its bounds in
 * sync with the layout, and requests or cancels autofill through the [Autofill] service as
 * focus changes.
 */
private fun Modifier.codeAutofill(onFill: (String) -> Unit): Modifier = composed {
    // Fills are routed to the newest onFill, because the remembered node keeps its first lambda.
    val currentOnFill = rememberUpdatedState(onFill)
    // The node is remembered so it keeps one identity across recompositions.
    val autofillNode = remember {
        AutofillNode(autofillTypes = listOf(AutofillType.SmsOtpCode), onFill = { currentOnFill.value(it) })
    }
    val autofill = LocalAutofill.current
    val tree = LocalAutofillTree.current
    // The node is added once and removed when the field leaves composition.
    DisposableEffect(tree, autofillNode) {
        tree += autofillNode
        onDispose { tree.children.remove(autofillNode.id) }
    }

    // The node's bounds are refreshed in window coordinates on each layout pass. Autofill uses
    // them to place its suggestions.
    this
        .onGloballyPositioned { autofillNode.boundingBox = it.boundsInWindow() }
        .onFocusChanged { focusState ->
            val bounds = autofillNode.boundingBox
            // Nothing is requested until the first layout has set the bounds, or when no autofill
            // service is available. Losing focus cancels the pending request for this node.
            if (autofill != null && bounds != null) {
                if (focusState.isFocused) autofill.requestAutofillForNode(autofillNode)
                else autofill.cancelAutofillForNode(autofillNode)
            }
        }
}
