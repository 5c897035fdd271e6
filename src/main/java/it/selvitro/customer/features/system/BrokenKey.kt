/*
 * Builds the vector paths of a broken key in a fixed 930 by 420 space: a ring with a gap joined to
 * a shaft, a round hole, a separate blade and five spark strokes. Every path is built once, when
 * the object is first used. They are exposed in paths in drawing order, with the sparks last.
 */
package it.selvitro.customer.features.system

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Path
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * La chiave rotta, su una viewport di [WIDTH] x [HEIGHT]: anello aperto con
 * lo stelo, foro, lama staccata e scintille.
 */
internal object BrokenKey {
    const val WIDTH = 930f
    const val HEIGHT = 420f
    const val STROKE = 12f

    private const val RING_RADIUS = 154f
    private val RING_CENTER = Offset(168f, 255f)
    /**
     * Converts degrees to a point on the ring: for example, 0° gives (168 + 154, 255) = (322,
     * 255).
     */
    private fun onRing(degrees: Double) = Offset(
        RING_CENTER.x + cos(degrees * PI / 180).toFloat() * RING_RADIUS,
        RING_CENTER.y + sin(degrees * PI / 180).toFloat() * RING_RADIUS,
    )

    private fun Path.lineTo(point: Offset) = lineTo(point.x, point.y)

    private val bowAndShaft = Path().apply {
        // L'anello va da -16.6° a -344.5° a passi di 4°, lasciando l'apertura verso lo stelo.
        var degrees = -16.6
        val start = onRing(degrees)
        moveTo(start.x, start.y)
        degrees -= 4
        // The last angle inside the loop is -340.6, so the explicit line to -344.5 finishes
        // exactly at the edge of the gap. The gap, from about 15.5° to -16.6°, faces right towards
        // the shaft.
        while (degrees >= -344.5) { lineTo(onRing(degrees)); degrees -= 4 }
        lineTo(onRing(-344.5))
        // Lo stelo che va alla testa.
        listOf(519 to 267, 520 to 255, 523 to 246, 482 to 220, 506 to 200, 510 to 179)
            .forEach { (x, y) -> lineTo(x.toFloat(), y.toFloat()) }
        close()
    }

    private val bowHole = Path().apply {
        // The hole is a circle of radius 82 around the ring centre, so its box runs from 86 to 250
        // in x and from 173 to 337 in y.
        addOval(
            Rect(RING_CENTER.x - 82f,
                 RING_CENTER.y - 82f,
                 RING_CENTER.x + 82f,
                 RING_CENTER.y + 82f)
        )
    }

    private val blade = Path().apply {
        moveTo(570f, 160f)
                listOf(564 to 179, 593 to 209, 555 to 239, 555 to 248, 695 to 265, 687 to 348, 752 to 360, 760 to 288, 805 to 292, 798 to 360, 860 to 375, 880 to 298, 900 to 292)
                    .forEach { (x, y) -> lineTo(x.toFloat(), y.toFloat()) }
                // Two quadratic curves round off the tip of the blade at x = 923 before the path
                // closes back towards its start.
                quadraticTo(923f, 290f, 923f, 268f); lineTo(923f, 224f); quadraticTo(923f, 208f, 895f, 203f)
        close()
    }

    /**
     * Each pair of endpoints becomes an open path with a single segment, drawn as a stroke.
     */
    private val sparks: List<Path> = listOf(
        (458 to 10) to (493 to 104), (594 to 10) to (560 to 104), (714 to 96) to (626 to 132),
        (493 to 317) to (444 to 394), (561 to 319) to (600 to 400),
    ).map { (a, b) -> Path().apply { moveTo(a.first.toFloat(), a.second.toFloat()); lineTo(b.first.toFloat(), b.second.toFloat()) } }

    val paths: List<Path> = listOf(bowAndShaft, bowHole, blade) + sparks
}
