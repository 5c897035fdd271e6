/*
 * The brand's key mark. The artwork is not in the project, so the mark is a plain placeholder:
 * one solid rounded bar of the given size and colour.
 */
package it.selvitro.core.design

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.Dp

/**
 * Key mark, [width] × [height], filled with [color]. A [decorative] mark is hidden from
 * accessibility services.
 */
@Composable
fun BkKeyMark(
    modifier: Modifier = Modifier,
    width: Dp,
    height: Dp,
    color: Color,
    decorative: Boolean = true,
) {
    val base = if (decorative) modifier.clearAndSetSemantics { } else modifier
    androidx.compose.foundation.layout.Box(
        base.size(width, height).background(color, RoundedCornerShape(height / 2)),
    )
}
