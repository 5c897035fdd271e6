/*
 * Shows the sign-in flow as a full-screen dialog for Welcome and as a modal bottom sheet in every
 * other context. Both surfaces are backed by a per-context SignInEntryViewModel that holds the
 * SignInFlow, a stack of pushed legal or help pages, and an optional post-sign-in follow-up.
 * newSignInFlow builds the flow from the app graph. SignInEntryHost hands the Google picker to the
 * view model, builds the shared reset path, and sends Back through pages, follow-up, code step and
 * finally closing. EntryContent chooses a pushed page first, then the follow-up, and otherwise the
 * sign-in form.
 */
package it.selvitro.customer.features.auth

import android.os.Build
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import it.selvitro.core.design.BkColor
import it.selvitro.customer.app.AppGraph
import it.selvitro.customer.app.CustomerConfig
import it.selvitro.customer.app.LocalAppGraph
import it.selvitro.customer.auth.AuthError
import it.selvitro.customer.auth.GoTrueSession
import it.selvitro.customer.auth.GoogleIdTokenSource
import it.selvitro.customer.auth.GoogleSignIn
import it.selvitro.customer.auth.rememberGoogleIdTokenSource
import it.selvitro.customer.design.LocalSignInPillHidden
import kotlinx.coroutines.launch

/** A fresh flow from the live clients. */
fun newSignInFlow(
    graph: AppGraph,
    context: SignInContext,
    prefill: String?,
    googleSource: () -> GoogleIdTokenSource?,
): SignInFlow {
    val goTrue = graph.goTrue
    // google stays null when no Google client is configured, so the flow gets no Google sign-in.
    // Otherwise the source is read only when the suspend block runs, and a null source throws
    // ProviderUnavailable.
    val google: (suspend () -> GoTrueSession)? = if (!CustomerConfig.hasGoogleClient) null else suspend {
        // `googleSource` is a lambda so the account-picker launcher is read at sign-in time.
        val source = googleSource() ?: throw AuthError.ProviderUnavailable
        GoogleSignIn(source, goTrue).signIn()
    }
    return SignInFlow(
        auth = goTrue,
        session = graph.session,
        google = google,
        locale = { graph.appState.locale },
    ).apply {
        // This marker is set true when a session is about to be adopted; reset in SignInEntryHost
        // sets it back to false on every close.
        willAdoptSession = { graph.account.signInFollowUp = true }
        // A SessionExpired email wins only when it is non-empty; otherwise the prefill is used,
        // and a null prefill gives "". For example, SessionExpired with email "" and prefill "a@b"
        // yields "a@b".
        val sessionEmail = ((context as? SignInContext.SessionExpired)?.email).orEmpty().takeIf(String::isNotEmpty)
        email = sessionEmail ?: prefill.orEmpty()
    }
}

/**
 * The account-entry flow presented modally. Reuses [SignInScreen] and, once the session is
 * adopted, [PostSignInScreen] instead of being dismissed.
 */
@Composable
fun SignInEntry(
    visible: Boolean,
    context: SignInContext,
    focusesEmail: Boolean = false,
    onDismiss: () -> Unit,
    onFinished: (() -> Unit)? = null,
) {
    // Delegates with the default afterSignIn no-op and no debug fixtures.
    SignInEntryHost(visible, context, focusesEmail, onDismiss, onFinished)
}

/**
 * Feeds the viewModel key, so each context kind gets its own view model. The payload is ignored,
 * so two LookupClaim values with different data share the "lookup" instance.
 */
private val SignInContext.entryKey: String
    get() = when (this) {
        SignInContext.Welcome -> "welcome"
        SignInContext.Sheet -> "sheet"
        is SignInContext.LookupClaim -> "lookup"
        is SignInContext.SessionExpired -> "expired"
    }

/** The account-entry surface: a full-screen dialog for Welcome, a bottom sheet elsewhere. */
@Composable
fun SignInEntryHost(
    visible: Boolean,
    context: SignInContext,
    focusesEmail: Boolean,
    onDismiss: () -> Unit,
    onFinished: (() -> Unit)?,
    afterSignIn: (AppGraph) -> Unit = {},
    debug: SignInDebug? = null,
    onSignOut: ((AppGraph) -> Unit)? = null,
) {
    // Each sign-in context owns its own flow instead of reusing another context's email state.
    val vm: SignInEntryViewModel = viewModel(key = "signin-entry:${context.entryKey}")
    // The view model is obtained before this return, so its state survives while hidden. Returning
    // here also removes the DisposableEffect below, so hiding the entry disposes it.
    if (!visible) return
    val graph = LocalAppGraph.current
    val sign = vm.flow(graph, context, debug?.prefill)
    val googleSource = rememberGoogleIdTokenSource()
    // The picker is owned by the surface presented right now. Clear it when the entry leaves
    // composition, unless another surface has taken it over since.
    DisposableEffect(vm, googleSource) {
        vm.googleSource = googleSource
        // The identity check keeps a picker that another surface installed in the meantime.
        onDispose { if (vm.googleSource === googleSource) vm.googleSource = null }
    }
    // rememberUpdatedState lets the reset lambda call the latest callbacks even if the caller
    // recomposes with new lambdas.
    val currentDismiss = rememberUpdatedState(onDismiss)
    val currentFinished = rememberUpdatedState(onFinished)
    // adopted is read before anything is cleared. Dismiss always runs after vm.reset, and
    // onFinished runs only when a session is signed in.
    val reset = {
        val adopted = graph.session.isSignedIn
        // A non-adopting dismissal must not leave this marker pointed at a later, unrelated
        // successful sign-in.
        graph.account.signInFollowUp = false
        vm.reset(); currentDismiss.value()
        if (adopted) currentFinished.value?.invoke()
    }
    // afterSignIn sees the graph before the view model is reset and the entry is dismissed.
    val onSignedIn: () -> Unit = { afterSignIn(graph); reset() }
    // Leaving an expired session: sign out fully, tell the host, then close the entry.
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    val signOut: (() -> Unit)? = onSignOut?.let { hook -> { scope.launch { graph.signOut(); hook(graph); reset() } } }
    // Debug-only scenario fixtures: [autoContinue] continues the prefilled email to the code step;
    // [autoCode] supplies a code of the app's OTP length to the code form.
    debug?.takeIf { it.autoContinue }?.let {
        androidx.compose.runtime.LaunchedEffect(sign) {
            // The step check makes this a no-op once the flow has moved past the email step.
            // Keying on sign reruns it if a different flow instance is returned.
            if (sign.step == SignInFlow.Step.Email) sign.continueWithEmail()
        }
    }
    // Stays null unless a debug fixture supplies autoCode; the code length comes from the app
    // state's OTP length.
    val autoCode = debug?.autoCode?.invoke(graph.appState.otpLength)
    // Debug-only: open the post-sign-in follow-up directly.
    debug?.takeIf { it.startsFollowUp }?.let {
        // Keyed on vm, so the follow-up starts once per view model, not on every recomposition.
        androidx.compose.runtime.LaunchedEffect(vm) { vm.startFollowUp(graph, context) }
    }
    if (context == SignInContext.Welcome) {
        // Back peels pushed pages → follow-up ladder → code step → full-screen close.
    val back: () -> Unit = {
        val followUp = vm.followUp
        when {
            // Order matters: a pushed page hides the follow-up and the form, so it must be popped
            // before either of them handles Back.
            vm.pages.isNotEmpty() -> vm.pop()
            followUp != null -> followUp.back()
            // From the code step go back to the address; from the address step, Back closes the entry.
            sign.step is SignInFlow.Step.Code -> sign.useDifferentEmail()
            else -> reset()
        }
    }
        // The full-screen entry is a detached Dialog surface above the current route. Its root
        // owns light system bars and full-bleed drawing while attached.
        Dialog(
            onDismissRequest = back,
            properties = DialogProperties(
                usePlatformDefaultWidth = false,
                decorFitsSystemWindows = false,
            ),
        ) {
            // Called inside the dialog content so that LocalView belongs to the dialog's window,
            // not the activity's.
            LightSystemBars()
            // The dialog no longer fits system windows, so safeDrawing padding keeps the content
            // clear of the bars and the cutout.
            Box(
                Modifier
                    .fillMaxSize()
                    .background(BkColor.screen)
                    .windowInsetsPadding(WindowInsets.safeDrawing)
                    .testTag("signin.fullscreen"),
            ) { EntryContent(context, sign, vm, focusesEmail, reset, onSignedIn, autoCode, debug?.relayPrefill, signOut) }
        }
    } else {
        // skipPartiallyExpanded opens the sheet straight to full height, with no half-open stop.
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        // Dismissing the sheet goes straight to reset, without the Welcome back ladder. Pushed
        // pages are still popped by the BackHandler in EntryContent.
        ModalBottomSheet(
            onDismissRequest = reset,
            sheetState = sheetState,
            shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
            containerColor = BkColor.screen,
        ) {
            // The height fraction leaves a strip of the underlying screen visible. imePadding
            // lifts the content above the keyboard.
            Box(
                Modifier
                    .fillMaxWidth()
                    .fillMaxHeight(0.94f)
                    .imePadding()
                    .testTag("signin.sheet"),
            ) { EntryContent(context, sign, vm, focusesEmail, reset, onSignedIn, autoCode, debug?.relayPrefill, signOut) }
        }
    }
}

/**
 * Screens are chosen by priority: the top pushed page, then an active follow-up, then the sign-in
 * form. The sign-in pill is hidden for all three.
 */
@Composable
private fun EntryContent(
    context: SignInContext,
    sign: SignInFlow,
    vm: SignInEntryViewModel,
    focusesEmail: Boolean,
    close: () -> Unit,
    completed: () -> Unit,
    autoCode: String?,
    relayPrefill: String?,
    signOut: (() -> Unit)?,
) {
    // The persistent sign-in pill is hidden while the entry is shown.
    androidx.compose.runtime.CompositionLocalProvider(LocalSignInPillHidden provides true) {
    val graph = LocalAppGraph.current
    // Legal/help push on top of the form within this same entry, not on the outer navigation graph.
    val navigatedPage = vm.pages.lastOrNull()
    val followUp = vm.followUp
    // Enabled only while a page is pushed, so Back otherwise reaches the dialog or sheet handlers.
    BackHandler(enabled = navigatedPage != null) { vm.pop() }
    if (navigatedPage != null) {
        // Each pushed page is provided as the ViewModelStoreOwner of its screen.
        androidx.compose.runtime.CompositionLocalProvider(LocalViewModelStoreOwner provides navigatedPage) {
            // Pages stack: opening a document from a Legal page pushes another Legal on top, and
            // each close pops one.
            when (val page = navigatedPage.page) {
                is SignInPage.Legal -> it.selvitro.customer.features.legal.LegalDocumentScreen(
                    doc = page.doc,
                    section = page.section,
                    onBack = { vm.pop() },
                    onOpenDoc = { doc, section -> vm.push(SignInPage.Legal(doc, section)) },
                )
                // Documents opened from Help are pushed with a null section.
                SignInPage.Help -> it.selvitro.customer.features.profile.HelpSupportScreen(
                    onBack = { vm.pop() },
                    onLegal = { vm.push(SignInPage.Legal(it, null)) },
                )
            }
        }
    } else if (followUp != null) PostSignInScreen(followUp, onClose = completed, relayPrefill)
    else SignInScreen(
        context = context,
        flow = sign,
        onClose = close,
        onOpenPage = { vm.push(SignInPage.Legal(it, null)) },
        onOpenHelp = { vm.push(SignInPage.Help) },
        focusesEmail = focusesEmail,
        onStartFollowUp = { vm.startFollowUp(graph, context) },
        debugAutoCode = autoCode,
        onSignOut = signOut,
    )
    }
}

/**
 * Back in the follow-up: code steps return to their previous input, relay and claim steps are
 * skipped, and Working and Done ignore Back.
 */
private fun PostSignInCoordinator.back() {
    when (step) {
        is PostSignInCoordinator.Step.VerifyEmail,
        is PostSignInCoordinator.Step.VerifyPhone -> backFromCode()
        is PostSignInCoordinator.Step.PrivateRelay,
        is PostSignInCoordinator.Step.ClaimList -> skip()
        PostSignInCoordinator.Step.Working -> Unit
        is PostSignInCoordinator.Step.Done -> Unit
    }
}

@Composable
private fun LightSystemBars() {
    val view = LocalView.current
    // SideEffect runs after every successful composition, so these window settings are reapplied
    // on each recomposition.
    @Suppress("DEPRECATION") SideEffect {
        // Does nothing if the view is not hosted in a dialog window.
        val window = (view.parent as? DialogWindowProvider)?.window ?: return@SideEffect
        // Undimmed, full-size dialog window drawing edge to edge behind the system bars.
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // From API 30, fitInsetsTypes 0 stops the window from insetting itself, and the cutout
        // mode lets it draw into every cutout. On API 28 and 29, only the short-edge cutouts are
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.attributes = window.attributes.apply {
                fitInsetsTypes = 0
                layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.attributes = window.attributes.apply {
                layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
        }
        // With this flag the window paints behind the bars itself, so the light-bar appearance set
        // below applies to this window.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        // Light bars: dark status and navigation bar icons.
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        controller.isAppearanceLightStatusBars = true
        controller.isAppearanceLightNavigationBars = true
    }
}
