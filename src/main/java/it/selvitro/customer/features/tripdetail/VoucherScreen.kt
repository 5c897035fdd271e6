/*
 * Shows a trip voucher as a card of extracted fields followed by the voucher's PDF pages, drawn as
 * images. The composable gets a VoucherViewModel keyed by ref and leg and measures the available
 * width in pixels. It then asks the view model to load at that width, and picks between a spinner,
 * an error screen with retry, or the loaded content from the view model's load state. The PDF area
 * reads the view model's loading, failure and page values separately from the overall state, so
 * fields can show while pages are still pending.
 */
package it.selvitro.customer.features.tripdetail

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsBottomHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import it.selvitro.core.design.BkColor
import it.selvitro.customer.R
import it.selvitro.customer.app.LocalAppGraph
import it.selvitro.customer.design.BkCustomer
import it.selvitro.customer.design.BkSeparator
import it.selvitro.customer.design.BkSubScreenBar
import it.selvitro.customer.design.rememberStrings
import it.selvitro.customer.features.system.ErrorStateScreen
import it.selvitro.customer.features.system.LoadState

/**
 * Screen voucher: campi estratti + pagine PDF renderizzate come immagine.
 * Riusa il `TripDetailApi` di graph.
 */
@Composable
fun VoucherScreen(ref: String, leg: String?, onBack: () -> Unit) {
    val graph = LocalAppGraph.current
    val strings = rememberStrings()
    val context = LocalContext.current
    // The cache directory is read from the context here, outside the factory, so the initializer
    // only captures a value.
    val cacheDir = context.cacheDir
    // A null leg and an empty leg produce the same key: for ref "AB1" both give "voucher-AB1-", so
    // they share one view model.
    val key = "voucher-$ref-${leg.orEmpty()}"
    // Keying by ref and leg gives each voucher its own instance within the same owner; with a key
    // that already exists, the stored instance is returned and the factory is not called again.
    val vm: VoucherViewModel = viewModel(
        key = key,
        factory = viewModelFactory {
            // The initializer runs only when no instance exists for the key, so the api, cache
            // directory, ref and leg are fixed at creation time.
            initializer { VoucherViewModel(graph.tripDetailApi, cacheDir, ref, leg) }
        }
    )
    Column(
        Modifier
            .fillMaxSize()
            .background(BkColor.screen)
            .testTag("screen.voucher")
    ) {
        BkSubScreenBar(title = strings.get(R.string.voucher_title), onBack = onBack)
        BoxWithConstraints(
            Modifier
                .weight(1f)
                .fillMaxWidth()
        ) {
            // The width is converted to whole pixels with the current density, e.g. a 360.dp
            // maxWidth at density 3 gives 1080, so the pages can be requested at the exact
            // on-screen width.
            val widthPx = LocalDensity.current.run { maxWidth.roundToPx() }
            // Keyed on Unit, this runs once while the composable stays in composition; a later
            // width change does not trigger another load.
            LaunchedEffect(Unit) { vm.load(widthPx) }

            // Any state other than Failed or Loaded, including the initial one, falls to the
            // centered spinner branch.
            when (val s = vm.state) {
                is LoadState.Failed -> ErrorStateScreen(s.error, onRetry = { vm.load(widthPx, force = true) })
                is LoadState.Loaded -> Column(
                    Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = BkCustomer.Spacing.page),
                    verticalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.l)
                ) {
                    val voucher = s.value

                    // Campi estratti (ref/titolo + label/valore).
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .padding(top = BkCustomer.Spacing.s)
                            .clip(RoundedCornerShape(BkCustomer.Radius.card))
                            .background(BkColor.card, RoundedCornerShape(BkCustomer.Radius.card))
                            .border(1.dp, BkColor.line, RoundedCornerShape(BkCustomer.Radius.card))
                            .padding(BkCustomer.Spacing.l)
                            .testTag("voucher.fields"),
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // Riga intestazione (ref o heading).
                        (voucher.heading ?: voucher.ref)?.let { head ->
                            Text(
                                head,
                                modifier = Modifier.semantics { heading() },
                                style = TextStyle(BkColor.muted, 15.sp, FontWeight.SemiBold)
                            )
                        }
                        // Without a title, the card shows only the heading line and the fields.
                        voucher.title?.let { t -> Text(t, style = TextStyle(BkColor.ink, 22.sp, FontWeight.Bold)) }
                        // Fields with blank values are dropped; a separator precedes each kept
                        // row, so one also sits between the title area and the first field.
                        voucher.fields.filter { it.value.isNotBlank() }.forEach { f ->
                            BkSeparator()
                            Row(
                                Modifier
                                    .fillMaxWidth()
                                    // Etichetta e valore si annunciano come una riga.
                                    .semantics(mergeDescendants = true) {},
                                horizontalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.m)
                            ) {
                                // The 0.4 and 0.6 weights split the row's width between label and
                                // value after the spacing, so long values wrap inside their 60%
                                // column.
                                Text(
                                    f.label,
                                    style = TextStyle(BkColor.muted, 14.sp),
                                    modifier = Modifier.weight(0.4f)
                                )
                                Text(
                                    f.value,
                                    style = TextStyle(BkColor.ink, 15.sp, FontWeight.Medium),
                                    modifier = Modifier.weight(0.6f)
                                )
                            }
                        }
                    }

                    // Pagine PDF renderizzate.
                    when {
                        // Loading is tested before failure, so if both flags are true only the
                        // progress row appears.
                        vm.pdfLoading -> Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            CircularProgressIndicator(
                                Modifier.size(20.dp),
                                color = BkColor.azure,
                                strokeWidth = 2.dp
                            )
                            Text(strings.get(R.string.voucher_pdf_loading), style = TextStyle(BkColor.muted, 15.sp))
                        }

                        // When neither flag is set, this block shows nothing and only the pages
                        // below are drawn.
                        vm.pdfFailed -> Text(strings.get(R.string.voucher_pdf_failed), style = TextStyle(BkColor.muted, 14.sp))
                    }
                    // Pages are drawn whatever the loading and failure flags say, each scaled to
                    // the full column width with its height following the bitmap's aspect ratio.
                    vm.pages.forEach { page ->
                        Image(
                            bitmap = page,
                            contentDescription = null,
                            contentScale = ContentScale.FillWidth,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(8.dp))
                                .border(1.dp, BkColor.line, RoundedCornerShape(8.dp))
                        )
                    }
                    // The trailing spacer matches the navigation bar height, so the last page can
                    // scroll clear of the system bar.
                    Spacer(Modifier.windowInsetsBottomHeight(WindowInsets.navigationBars))
                }

                else -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    // This spinner covers the whole area below the bar until the voucher loads or
                    // fails.
                    CircularProgressIndicator(color = BkColor.azure)
                }
            }
        }
    }
}
