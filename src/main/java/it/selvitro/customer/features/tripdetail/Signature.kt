/*
 * Finds the bounding box of all stroke points, derives one uniform scale and offset that centre
 * the drawing within a 16px inset, then draws each stroke as a round-capped polyline on a white
 * ARGB bitmap. The PNG bytes are returned as base64.
 */
package it.selvitro.customer.features.tripdetail

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.Base64
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.toArgb
import it.selvitro.core.design.BkColor
import java.io.ByteArrayOutputStream
import kotlin.math.min

/**
 * Render dei tratti firma su un [Bitmap] a sfondo bianco, restituito come PNG base64.
 */
object Signature {
    /**
     * I tratti, scalati e centrati in un bitmap di [width]x[height] (colore ink,
     * tratto di 3px). Null se ci sono meno di 2 punti totali.
     */
    fun pngBase64(
        strokes: List<List<Offset>>,
        width: Int = 600,
        height: Int = 240,
    ): String? {
        val all = strokes.flatten()
        if (all.size < 2) return null
        val minX = all.minOf { it.x }
        val maxX = all.maxOf { it.x }
        val minY = all.minOf { it.y }
        val maxY = all.maxOf { it.y }
        // Spans are floored at 1 so a flat or single-column signature, such as all points on one
        // horizontal line giving spanY 0, still yields a finite scale.
        val spanX = (maxX - minX).coerceAtLeast(1f)
        val spanY = (maxY - minY).coerceAtLeast(1f)
        val inset = 16f
        // fit dentro il bitmap col margine, ingrandendo al più 3x
        val scale = min(
            (width - 2 * inset) / spanX,
            min((height - 2 * inset) / spanY, 3f),
        )
        // Example with width 600, spanX 100, spanY 50 and minX 10: scale is min(5.68, 4.16, 3) =
        // 3, so dx = (600 - 300) / 2 - 30 = 120, mapping x from 150 to 450, centred.
        val dx = (width - spanX * scale) / 2f - minX * scale
        val dy = (height - spanY * scale) / 2f - minY * scale

        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = BkColor.ink.toArgb()
            strokeWidth = 3f
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }
        // Single-point strokes still count toward the bounds, but are not drawn.
        for (stroke in strokes.filter { it.size > 1 }) {
            val path = Path()
            path.moveTo(stroke.first().x * scale + dx, stroke.first().y * scale + dy)
            stroke.drop(1).forEach { path.lineTo(it.x * scale + dx, it.y * scale + dy) }
            canvas.drawPath(path, paint)
        }
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
        // NO_WRAP keeps the base64 output on one line with no newline characters.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }
}
