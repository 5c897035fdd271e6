/*
 * Loads a trip voucher through the API and, when it carries a PDF, downloads the file and
 * rasterizes its first pages into Compose bitmaps. load drives the whole flow: it publishes the
 * fetch result to state, then calls download and render on the IO dispatcher. It then either sets
 * pages or raises pdfFailed. All four observable fields are snapshot state that only this class
 * writes.
 */
package it.selvitro.customer.features.tripdetail

import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import it.selvitro.customer.api.ApiError
import it.selvitro.customer.api.TravelerApi
import it.selvitro.customer.api.TripDetailApi
import it.selvitro.customer.api.TripVoucher
import it.selvitro.customer.features.system.LoadState
import it.selvitro.customer.features.system.loadStateOf

import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.Request

/**
 * Fetches the voucher and renders its PDF for in-app viewing.
 * The PDF is downloaded to the app cache and rasterized page by page through
 * the platform `PdfRenderer`.
 */
internal class VoucherViewModel(
  private val api: TripDetailApi?,
  private val cacheDir: File,
  val ref: String,
  val leg: String?,
) : ViewModel() {

  var state: LoadState<TripVoucher> by mutableStateOf(LoadState.Idle); private set
  var pages: List<ImageBitmap> by mutableStateOf(emptyList()); private set
  var pdfLoading by mutableStateOf(false); private set
  var pdfFailed by mutableStateOf(false); private set

  /** @param widthPx target page width in pixels, driving render resolution. */
  fun load(widthPx: Int, force: Boolean = false) {
    // Without force, only the first call does work. Any state other than Idle means a load has
    // already started.
    if (!force && state !is LoadState.Idle) return
    state = LoadState.Loading
    viewModelScope.launch {
      // With no api, state goes straight to Failed(Server(-1)) and no request is made.
      state = api?.let { loadStateOf { it.voucher(ref, leg) } }
        ?: LoadState.Failed(ApiError.Server(-1))

      // Stops here if the fetch failed or the voucher has no PDF. In that case pages keeps its
      // previous value.
      val pdf = (state as? LoadState.Loaded)?.value?.pdf ?: return@launch
      pdfLoading = true
      pdfFailed = false
      try {
        pages = withContext(Dispatchers.IO) {
          val file = download(pdf.url)
          // Clamps the width, so 2000 becomes 1600 and 300 becomes 600.
          render(file, widthPx.coerceIn(600, 1600))
        }
      } catch (e: CancellationException) {
        // Rethrown so that cancellation stops the coroutine instead of being reported as a PDF
        // failure.
        throw e
      } catch (e: Exception) {
        pdfFailed = true
      } finally {
        pdfLoading = false
      }
    }
  }

  // Downloads the PDF to the app cache under a name derived from the ref and leg.
  internal fun download(url: String): File {
    // Characters other than letters, digits and '-' are dropped, so ref "AB 12/3" gives
    // "voucher-AB123.pdf". Any leg other than "return", including null, shares that name.
    val name = "voucher-${ref.filter { it.isLetterOrDigit() || it == '-' }}" +
      (if (leg == "return") "-return" else "") + ".pdf"
    val file = File(cacheDir, name)
    // Makes a blocking call, which load runs on IO. The error calls throw, and load turns that
    // exception into pdfFailed.
    TravelerApi.defaultClient.newCall(Request.Builder().url(url).build()).execute().use { resp ->
      if (!resp.isSuccessful) error("voucher ${resp.code}")
      val body = resp.body ?: error("voucher vuoto")
      FileOutputStream(file).use { out -> body.byteStream().copyTo(out) }
    }
    return file
  }

  internal fun render(file: File, width: Int): List<ImageBitmap> {
    val fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    return fd.use {
      PdfRenderer(it).use { renderer ->
        (0 until renderer.pageCount.coerceAtMost(MAX_PAGES)).map { index ->
          renderer.openPage(index).use { page ->
            val height = (width.toFloat() * page.height / page.width).toInt().coerceAtLeast(1)
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            // Fills the bitmap with white so the page is drawn on white.
            bitmap.eraseColor(0xFFFFFFFF.toInt())
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
            bitmap.asImageBitmap()
          }
        }
      }
    }
  }

  private companion object {
    // Maximum number of pages rendered.
    const val MAX_PAGES = 4
  }
}
