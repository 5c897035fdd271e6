/*
 * Prepares a picked licence photo for upload as a Base64 JPEG string and shares a PDF through the
 * system chooser. authority builds the FileProvider authority that sharePdf passes to
 * getUriForFile, so it has to match the provider the app declares. jpegBase64 returns null on any
 * failure, and sharePdf ignores a failure to start the chooser.
 */
package it.selvitro.customer.features.tripdetail

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File

/** Licence photo downscaling and PDF sharing. */
object RentalImages {

    /**
     * Package name plus ".files", for example "com.example.files".
     */
    fun authority(context: Context): String = "${context.packageName}.files"

    /**
     * Decodes via inSampleSize, scales down to at most 2000px on the longest
     * side and walks JPEG quality down until the output is at most 2.5 MB;
     * null on failure.
     */
    fun jpegBase64(context: Context, uri: Uri): String? = runCatching {
        val resolver = context.contentResolver
        // The first pass reads only the dimensions, without allocating pixels.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        val maxSide = maxOf(bounds.outWidth, bounds.outHeight)
        // A non-positive size means the bounds could not be read, for example from an unreadable
        // stream.
        if (maxSide <= 0) return null
        var sample = 1
        // Doubles the sample while halving still keeps the longest side at or above 2000px. For a
        // 9000px side, the ratios 4500 and 2250 pass and 1125 stops, so the sample is 4 and the
        // decoded side is about 2250px.
        while (maxSide / (sample * 2) >= 2000) sample *= 2
        val input = resolver.openInputStream(uri)?.use { stream ->
            val opts = BitmapFactory.Options().apply { inSampleSize = sample }
            BitmapFactory.decodeStream(stream, null, opts)
        } ?: return null

        // Exact scaling finishes the job: 2250px gives a scale of about 0.889 and ends at 2000px,
        // while images at or below 2000px keep a scale of 1.
        val scale = minOf(1f, 2000f / maxOf(input.width, input.height))
        val bmp = if (scale < 1f) Bitmap.createScaledBitmap(
            input,
            (input.width * scale).toInt(),
            (input.height * scale).toInt(),
            true
        ) else input

        // Tries descending qualities; if even quality 35 exceeds 2.5 MB, the block yields null.
        for (q in listOf(80, 65, 50, 35)) {
            val out = ByteArrayOutputStream()
            bmp.compress(Bitmap.CompressFormat.JPEG, q, out)
            if (out.size() <= 2_500_000) {
                // NO_WRAP keeps the encoded string on one line.
                return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
            }
        }
        null
    }.getOrNull()

    fun sharePdf(context: Context, file: File, title: String) {
        val uri = FileProvider.getUriForFile(context, authority(context), file)
        val intent = Intent(Intent.ACTION_SEND)
            .setType("application/pdf")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        runCatching {
            // NEW_TASK lets the chooser start from a non-activity context; launch errors are
            // swallowed by runCatching.
            context.startActivity(Intent.createChooser(intent, title).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
