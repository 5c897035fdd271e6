/*
 * The rental contract of booking ref: the documents state and checks, the licence form, the
 * document uploads, the contract text, the signature pad with its acceptances, the signed PDF and
 * the handover reports. The contract view is screen state: every backend call that returns a new
 * view replaces it, an upload re-reads it. Documents are opened by downloading them to the cache
 * and sharing them through the app's FileProvider.
 */
package it.selvitro.customer.features.tripdetail

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkPrimaryButton
import it.selvitro.customer.R
import it.selvitro.customer.api.ApiError
import it.selvitro.customer.api.RentalContractApi
import it.selvitro.customer.api.RentalContractView
import it.selvitro.customer.api.RentalLicenceInput
import it.selvitro.customer.api.TravelerApi
import it.selvitro.customer.app.LocalAppGraph
import it.selvitro.customer.app.Strings
import it.selvitro.customer.design.BkCustomer
import it.selvitro.customer.design.BkCustomerCard
import it.selvitro.customer.design.BkIconButton
import it.selvitro.customer.design.BkStatusPill
import it.selvitro.customer.design.IconButtonLook
import it.selvitro.customer.design.rememberStrings
import it.selvitro.customer.features.auth.AuthErrorLine
import it.selvitro.customer.features.system.ErrorStateScreen
import it.selvitro.customer.features.system.LoadState
import it.selvitro.customer.features.system.loadStateOf
import java.io.File
import java.io.FileOutputStream
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request

/** The rental contract of booking [ref]. */
@Composable
fun RentalContractScreen(ref: String, onBack: () -> Unit) {
    val graph = LocalAppGraph.current
    // The API is nullable. When graph.rentalContractApi is null, load ends in Failed with a server
    // error, and act returns at once, so every action on the screen does nothing.
    val api = graph.rentalContractApi
    val strings = rememberStrings()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Starts as Loading so the spinner shows until the first load finishes. The retry path sets it
    // back to Loading before calling load again.
    var state by remember { mutableStateOf<LoadState<RentalContractView>>(LoadState.Loading) }
    // One call at a time; its failure is shown in a dialog.
    var busy by remember { mutableStateOf(false) }
    // Set by any exception from an act block other than cancellation. Only the dialog's dismiss or
    // its button clears it. It never touches state, so the last loaded contract stays visible
    // behind the dialog.
    var failed by remember { mutableStateOf(false) }
    // The same lambda serves the first load and the retry. loadStateOf turns the
    // rentalContract(ref) call into a LoadState.
    val load: suspend () -> Unit = {
        state = api?.let { a -> loadStateOf { a.rentalContract(ref) } } ?: LoadState.Failed(ApiError.Server(-1))
    }
    // Keyed on api and ref, so a different booking reference or a replaced API reloads the
    // contract. A plain recomposition does not.
    LaunchedEffect(api, ref) { load() }

    /** Runs one contract call; a returned view replaces the shown one. */
    fun act(block: suspend (RentalContractApi) -> RentalContractView?) {
        // Both guards return silently. With no API there is nothing to call, and while a call is
        // running a second tap is dropped rather than queued.
        val a = api ?: return
        if (busy) return
        // busy is set before launching, so a tap in the same frame already sees it. The finally
        // block clears it whether the block returned a view, returned null or threw.
        busy = true
        scope.launch {
            try {
                // A null result keeps the current view. openDocument relies on this by returning
                // null once the file has been shared.
                block(a)?.let { state = LoadState.Loaded(it) }
            } catch (e: CancellationException) {
                // Cancellation, for example when the screen leaves composition and scope is
                // cancelled, is rethrown so it never turns into the error dialog.
                throw e
            } catch (e: Exception) {
                // This covers network and server errors, a failed or empty download, and the
                // error("image") thrown when the picked image cannot be turned into JPEG data.
                failed = true
            } finally {
                busy = false
            }
        }
    }

    /** Downloads the document at the URL [fetch] returns and hands it to the share sheet. */
    fun openDocument(name: String, fetch: suspend (RentalContractApi) -> String) = act { a ->
        val url = fetch(a)
        // The name passes through safe(), so the booking's file stays the same on every open and a
        // new download overwrites the previous one.
        val file = File(context.cacheDir, name)
        // download makes a blocking network call, so it has to stay inside Dispatchers.IO.
        withContext(Dispatchers.IO) { download(url, file) }
        // Sharing runs only after the whole file is written. A failed download throws before this
        // line, so the share sheet never opens on a partial file.
        RentalImages.sharePdf(context, file, strings.get(R.string.rc_title))
        null
    }

    // The picker result carries only the URI, so this holds which document kind the picker was
    // opened for. rememberSaveable keeps it if the activity is recreated while the picker is open.
    var uploadKind by rememberSaveable { mutableStateOf<String?>(null) }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val kind = uploadKind
        // A cancelled pick gives a null URI and does nothing. The upload call's result is not
        // used; the contract is read again and that view replaces the shown one, so the upload row
        // and the docs pill update.
        if (uri != null && kind != null) act { a ->
            val jpeg = withContext(Dispatchers.IO) { RentalImages.jpegBase64(context, uri) } ?: error("image")
            a.uploadRentalDocument(ref, kind, jpeg)
            a.rentalContract(ref)
        }
    }

    Column(Modifier.fillMaxSize().background(BkColor.screen).testTag("screen.rentalContract")) {
        Row(
            Modifier.fillMaxWidth().windowInsetsPadding(WindowInsets.statusBars).heightIn(min = 56.dp).padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack, modifier = Modifier.testTag("rc.back")) {
                Icon(Icons.AutoMirrored.Outlined.ArrowBack, stringResource(R.string.common_back), tint = BkColor.ink)
            }
            Text(
                stringResource(R.string.rc_title),
                Modifier.weight(1f).semantics { heading() },
                style = TextStyle(color = BkColor.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold),
            )
            ComposableSingletonsRentalContractScreenKt.lambda_496083200(this)
        }
        // Every Contract callback goes through act or openDocument. They therefore share the
        // single busy flag and the error dialog, and each call targets this ref.
        when (val s = state) {
            is LoadState.Loaded -> Contract(
                view = s.value,
                strings = strings,
                busy = busy,
                onLicence = { input -> act { it.submitRentalLicence(ref, input) } },
                onUpload = { kind -> uploadKind = kind; picker.launch("image/*") },
                onSign = { version, hash, png ->
                    act { it.signRentalContract(ref, version, hash, png, Instant.now().toString()) }
                },
                onPdf = { openDocument("contract-${safe(ref)}.pdf") { it.rentalContractPdf(ref) } },
                onReport = { kind -> openDocument("handover-${safe(ref)}-${safe(kind)}.pdf") { it.rentalHandoverReport(ref, kind) } },
            )
            is LoadState.Failed -> ErrorStateScreen(s.error, onRetry = { scope.launch { state = LoadState.Loading; load() } })
            // Idle is treated like Loading, so a state that has not started yet still shows the
            // spinner.
            LoadState.Idle, LoadState.Loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = BkColor.azure)
            }
        }
    }
    // Drawn after the Column, so it overlays whichever state is showing. Both the outside tap and
    // the button clear failed.
    if (failed) {
        AlertDialog(
            onDismissRequest = { failed = false },
            confirmButton = { TextButton(onClick = { failed = false }, content = ComposableSingletonsRentalContractScreenKt.lambda_1633678480) },
            text = { Text(stringResource(R.string.rc_error)) },
        )
    }
}

/** Letters, digits and '-' only, for cache file names. */
private fun safe(raw: String): String = raw.filter { it.isLetterOrDigit() || it == '-' }

/** Blocking download through the shared client; run on IO. */
private fun download(url: String, file: File) {
    // execute() is the synchronous OkHttp call, and use closes the response on every path. A
    // non-2xx status throws with its code and a missing body throws too; act turns both into the
    // error dialog.
    TravelerApi.defaultClient.newCall(Request.Builder().url(url).build()).execute().use { resp ->
        if (!resp.isSuccessful) error("document ${resp.code}")
        val body = resp.body ?: error("document empty")
        // copyTo streams the body into the file rather than holding it in memory. FileOutputStream
        // truncates an existing file of the same name.
        FileOutputStream(file).use { out -> body.byteStream().copyTo(out) }
    }
}

/**
 * Renders one RentalContractView from top to bottom. Apart from what LicenceForm and SignBlock
 * keep, it holds no state, and every action is passed up through a callback to the screen.
 */
@Composable
private fun Contract(
    view: RentalContractView,
    strings: Strings,
    busy: Boolean,
    onLicence: (RentalLicenceInput) -> Unit,
    onUpload: (String) -> Unit,
    onSign: (version: String, hash: String, png: String) -> Unit,
    onPdf: () -> Unit,
    onReport: (String) -> Unit,
) {
    val language = LocalAppGraph.current.appState.locale
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(horizontal = BkCustomer.Spacing.page).padding(bottom = BkCustomer.Spacing.xl),
        verticalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.l),
    ) {
        view.vehicle?.let { Text(it, style = TextStyle(color = BkColor.ink, fontSize = 22.sp, fontWeight = FontWeight.Bold)) }
        // The documents state decides both the pill text and whether the reject reason is shown.
        val docs = RentalContractLogic.docsState(view)
        BkStatusPill(RentalContractLogic.docsPillText(docs, strings), Modifier.testTag("rc.docs"))
        // The reject reason appears only while the state is REUPLOAD. In any other state a stored
        // reason stays hidden.
        view.rejectReason?.takeIf { docs == RentalDocsState.REUPLOAD }?.let { AuthErrorLine(it, tag = "rc.reject") }
        // Checks whose code checkText maps to null are dropped, so a code it does not know shows
        // no line.
        view.checks.mapNotNull { RentalContractLogic.checkText(it.code, strings) }.forEach { AuthErrorLine(it, tag = "rc.check") }

        // Licence details, while the documents can still be edited.
        if (RentalContractLogic.needsLicence(view) && view.canEditDocuments) LicenceForm(view.licence, busy, onLicence)

        // Document uploads.
        if (view.canEditDocuments && view.requiredDocuments.isNotEmpty()) {
            // Shown only while documents are editable and at least one kind is required, with one
            // row per required kind in the server's order.
            BkCustomerCard(Modifier.fillMaxWidth().testTag("rc.documents")) {
                view.requiredDocuments.forEach { kind ->
                    val sent = view.documents.any { it.kind == kind }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            RentalContractLogic.kindLabel(kind, strings),
                            Modifier.weight(1f),
                            style = TextStyle(color = BkColor.ink, fontSize = 15.sp),
                        )
                        // Opens the picker for this kind. The label switches to re-upload when
                        // view.documents already holds any document of the same kind, and the
                        // button is disabled while any call runs.
                        TextButton(onClick = { onUpload(kind) }, enabled = !busy, modifier = Modifier.testTag("rc.upload.$kind")) {
                            Text(stringResource(if (sent) R.string.rc_docs_reupload else R.string.rc_upload))
                        }
                    }
                }
            }
        }

        // The contract text.
        view.contract?.let { c ->
            Text(c.title, Modifier.semantics { heading() }, style = TextStyle(color = BkColor.ink, fontSize = 20.sp, fontWeight = FontWeight.Bold))
            // banner, bannerNote and intro are skipped when empty, while the operator extra and
            // the penalties are skipped only when null.
            if (c.banner.isNotEmpty()) Text(c.banner, style = TextStyle(color = BkColor.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold))
            if (c.bannerNote.isNotEmpty()) Text(c.bannerNote, style = TextStyle(color = BkColor.muted, fontSize = 14.sp))
            if (c.intro.isNotEmpty()) Text(c.intro, style = TextStyle(color = BkColor.ink, fontSize = 15.sp))
            c.clauses.forEach { clause ->
                Text("${clause.number}. ${clause.title}", style = TextStyle(color = BkColor.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold))
                Text(clause.body, style = TextStyle(color = BkColor.ink, fontSize = 14.sp))
            }
            c.operatorExtra?.let { extra ->
                Text(extra.title, style = TextStyle(color = BkColor.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold))
                Text(extra.text, style = TextStyle(color = BkColor.ink, fontSize = 14.sp))
                Text(extra.note, style = TextStyle(color = BkColor.muted, fontSize = 13.sp))
            }
            c.penalties?.let { p ->
                Text(p.title, style = TextStyle(color = BkColor.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold))
                p.items.forEach { Text("${it.label}: ${it.amount}", style = TextStyle(color = BkColor.ink, fontSize = 14.sp)) }
                Text(p.note, style = TextStyle(color = BkColor.muted, fontSize = 13.sp))
            }
            // The specific-approval text always closes the contract, whatever else is present.
            Text(c.specificApproval.text, style = TextStyle(color = BkColor.ink, fontSize = 14.sp))
        }

        // When signed, this shows who signed and when, plus the PDF button if the server has one.
        // Otherwise it shows the blocker message or the signature block. With no blocker and no
        // contract text, this section shows nothing.
        if (RentalContractLogic.isSigned(view)) {
            // A missing signedAt becomes an empty string, so the signed line still renders with
            // the signer name.
            val at = view.signedAt?.let { RentalContractLogic.mediumDateTime(it, language) }.orEmpty()
            Text(
                stringResource(R.string.rc_signed, at, view.signerName.orEmpty()),
                Modifier.testTag("rc.signed"),
                style = TextStyle(color = BkColor.ok, fontSize = 15.sp, fontWeight = FontWeight.SemiBold),
            )
            // loading follows the shared busy flag, so the button spins during any call on the
            // screen, not only the PDF download.
            if (view.pdfAvailable) {
                BkIconButton(
                    stringResource(R.string.rc_pdf),
                    look = IconButtonLook.Primary,
                    onClick = onPdf,
                    loading = busy,
                    modifier = Modifier.testTag("rc.pdf"),
                    leading = ComposableSingletonsRentalContractScreenKt.lambda_2087166125,
                )
            }
        } else {
            val blocker = RentalContractLogic.signBlocker(view)
            val contract = view.contract
            if (blocker != null) {
                // blockerText can return null. In that case the blocker still hides the signature
                // block but shows no message.
                RentalContractLogic.blockerText(blocker, strings)?.let { AuthErrorLine(it, tag = "rc.blocker") }
            } else if (contract != null) {
                // Version and hash are read from the view at the moment of signing, and a missing
                // hash is sent as an empty string. The signing time is added by the screen's
                // onSign.
                SignBlock(contract, busy) { png -> onSign(contract.version, view.contractHash.orEmpty(), png) }
            }
        }

        // Handover reports.
        view.handovers.forEach { h ->
            BkCustomerCard(Modifier.fillMaxWidth().testTag("rc.handover.${h.kind}")) {
                // Null parts are dropped before joining. For example, km 12000, fuel 75 and no
                // time give "<kind> · 12000 km · 75%".
                Text(
                    listOfNotNull(h.kind, h.at?.let { RentalContractLogic.mediumDateTime(it, language) }, h.km?.let { "$it km" }, h.fuelLevel?.let { "$it%" })
                        .joinToString(" · "),
                    style = TextStyle(color = BkColor.ink, fontSize = 15.sp),
                )
                h.damages.forEach { Text(it.note, style = TextStyle(color = BkColor.muted, fontSize = 13.sp)) }
                // Downloads this handover's report, named after safe(ref) and safe(kind), through
                // the same path as the contract PDF.
                TextButton(onClick = { onReport(h.kind) }, enabled = !busy) { Text(stringResource(R.string.rc_handover_report)) }
            }
        }
    }
}

/** The licence details; submit is offered once [RentalLicenceInput.isValid] holds. */
@Composable
private fun LicenceForm(current: RentalContractView.Licence?, busy: Boolean, onSubmit: (RentalLicenceInput) -> Unit) {
    // Fields are seeded from current only on first composition. A later view with different
    // licence data does not overwrite what the user has typed.
    var holder by rememberSaveable { mutableStateOf(current?.holderName.orEmpty()) }
    var number by rememberSaveable { mutableStateOf(current?.number.orEmpty()) }
    var expiry by rememberSaveable { mutableStateOf(current?.expiry.orEmpty()) }
    var birth by rememberSaveable { mutableStateOf(current?.birthDate.orEmpty()) }
    // A snapshot list, so toggling a chip recomposes the form and the submit state. It is kept
    // with remember, not rememberSaveable.
    val categories = remember { mutableStateListOf<String>().apply { addAll(current?.categories.orEmpty()) } }
    // Rebuilt on every recomposition from the live fields. Expiry and birth are trimmed here, but
    // holder and number go in as typed, so isValid sees them untrimmed.
    val input = RentalLicenceInput(holder, number, categories.toSet(), expiry.trim(), birth.trim())
    BkCustomerCard(Modifier.fillMaxWidth().testTag("rc.licence")) {
        Text(stringResource(R.string.rc_licence_title), style = TextStyle(color = BkColor.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold))
        OutlinedTextField(holder, { holder = it }, Modifier.fillMaxWidth().testTag("rc.licence.holder"), label = { Text(stringResource(R.string.rc_licence_holder)) }, singleLine = true)
        OutlinedTextField(number, { number = it }, Modifier.fillMaxWidth().testTag("rc.licence.number"), label = { Text(stringResource(R.string.rc_licence_number)) }, singleLine = true)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each chip toggles its category in or out of the list. The input takes a set, so the
            // order of selection does not matter.
            RentalLicenceInput.ALL_CATEGORIES.forEach { cat ->
                FilterChip(
                    selected = cat in categories,
                    onClick = { if (cat in categories) categories.remove(cat) else categories.add(cat) },
                    label = { Text(cat) },
                    modifier = Modifier.testTag("rc.licence.cat.$cat"),
                )
            }
        }
        OutlinedTextField(expiry, { expiry = it }, Modifier.fillMaxWidth().testTag("rc.licence.expiry"), label = { Text(stringResource(R.string.rc_licence_expiry)) }, singleLine = true)
        OutlinedTextField(birth, { birth = it }, Modifier.fillMaxWidth().testTag("rc.licence.birth"), label = { Text(stringResource(R.string.rc_licence_birth)) }, singleLine = true)
        // On submit the number is replaced by normalizedNumber and the holder is trimmed; for
        // example, "  A B " is sent as "A B".
        BkPrimaryButton(
            text = stringResource(R.string.rc_licence_submit),
            onClick = { onSubmit(input.copy(number = input.normalizedNumber, holderName = holder.trim())) },
            modifier = Modifier.testTag("rc.licence.submit"),
            loading = busy,
            enabled = input.isValid(),
        )
    }
}

/** Acceptances and the signature pad; Sign is offered with both ticks and a drawn signature. */
@Composable
private fun SignBlock(contract: RentalContractView.Contract, busy: Boolean, onSign: (String) -> Unit) {
    var acceptAll by rememberSaveable { mutableStateOf(false) }
    var acceptSpecific by rememberSaveable { mutableStateOf(false) }
    // Finished strokes, each a list of touch positions in the canvas's coordinates. current holds
    // the stroke still being drawn.
    val strokes = remember { mutableStateListOf<List<Offset>>() }
    var current by remember { mutableStateOf<List<Offset>>(emptyList()) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(acceptAll, { acceptAll = it }, Modifier.testTag("rc.acceptAll"))
        Text(contract.acceptAll, style = TextStyle(color = BkColor.ink, fontSize = 14.sp))
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(acceptSpecific, { acceptSpecific = it }, Modifier.testTag("rc.acceptSpecific"))
        Text(contract.acceptSpecific, style = TextStyle(color = BkColor.ink, fontSize = 14.sp))
    }
    val shape = RoundedCornerShape(BkCustomer.Radius.tile)
    Canvas(
        Modifier.fillMaxWidth().height(180.dp).background(BkColor.card, shape).border(1.dp, BkColor.line2, shape)
            .testTag("rc.signature")
            .pointerInput(Unit) {
                // A drag starts a new stroke at its first position and appends every later one. On
                // the drag's end, the stroke moves into strokes and current is emptied.
                detectDragGestures(
                    onDragStart = { current = listOf(it) },
                    onDrag = { change, _ -> current = current + change.position },
                    onDragEnd = { strokes.add(current); current = emptyList() },
                )
            },
    ) {
        (strokes + listOf(current)).filter { it.size > 1 }.forEach { stroke ->
            val path = Path().apply {
                // Strokes with fewer than two points were filtered out just above, so first() and
                // drop(1) always leave at least one segment. The in-progress stroke is drawn
                // together with the finished ones.
                moveTo(stroke.first().x, stroke.first().y)
                stroke.drop(1).forEach { lineTo(it.x, it.y) }
            }
            drawPath(path, BkColor.ink, style = Stroke(width = 3.dp.toPx()))
        }
    }
    // Empties only the finished strokes. Both acceptance ticks stay as they are.
    TextButton(onClick = { strokes.clear() }, modifier = Modifier.testTag("rc.signature.clear")) {
        Text(stringResource(R.string.common_clear))
    }
    // Sign needs both ticks and at least one finished stroke. If pngBase64 returns null, onSign is
    // not called and the tap has no effect.
    BkPrimaryButton(
        text = stringResource(R.string.rc_sign),
        onClick = { Signature.pngBase64(strokes.toList())?.let(onSign) },
        modifier = Modifier.testTag("rc.sign"),
        loading = busy,
        enabled = acceptAll && acceptSpecific && strokes.isNotEmpty(),
    )
}
