/*
 * Keeps taps from reaching anything below the saved-content dim. It consumes every press and
 * release in the Initial pass, before the Main pass that ordinary click handlers use. Movement
 * changes are not consumed and pass on unchanged.
 */
package it.selvitro.customer.features.explore

import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.changedToDown
import androidx.compose.ui.input.pointer.changedToUp

/**
 * Swallows the pointer events of the saved-content dim.
 *
 * Every press and release is consumed in the Initial pass, so nothing underneath the dim
 * receives the tap.
 */
internal object SavedContentDimPointerHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitPointerEventScope {
            // The loop ends only when the pointer-input coroutine is cancelled, which happens when
            // the modifier leaves the composition.
            while (true) {
                awaitPointerEvent(PointerEventPass.Initial).changes.forEach { change ->
                    if (change.changedToDown() || change.changedToUp()) change.consume()
                }
            }
        }
    }
}
