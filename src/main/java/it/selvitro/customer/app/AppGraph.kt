/*
 * Builds the app's object graph by hand. The constructor wires defaults with in-memory vaults and
 * no trips cache, and create replaces them with encrypted vaults, file caches, network monitoring,
 * a coarse locator and the Stripe presenter. Most collaborators reach the graph's fields through
 * lambdas or forwarding objects that read them at call time, so replaceApi and
 * replaceAccountBackend also affect objects already built. Each replace method reassigns the
 * loaders tied to the swapped backend in the same step. Session and account sit in Compose state,
 * so composables that read them recompose when the account backend is replaced.
 */
package it.selvitro.customer.app

import android.app.Application
import android.content.Context

import androidx.compose.runtime.mutableStateOf

import it.selvitro.customer.api.AccountApi
import it.selvitro.customer.api.AccountApiContract
import it.selvitro.customer.api.ConversationsApi
import it.selvitro.customer.api.DealsLoading
import it.selvitro.customer.api.DepositPayments
import it.selvitro.customer.api.HomeLoading
import it.selvitro.customer.api.PaymentSetup
import it.selvitro.customer.api.PaymentsConfig
import it.selvitro.customer.api.PushTokenCalls
import it.selvitro.customer.api.RentalContractApi
import it.selvitro.customer.api.TransferLiveCalls
import it.selvitro.customer.api.TravelerApi
import it.selvitro.customer.api.TravelerApiContract
import it.selvitro.customer.api.TripDetailApi
import it.selvitro.customer.api.TripsLoading
import it.selvitro.customer.auth.EncryptedSessionVault
import it.selvitro.customer.auth.GoTrueClient
import it.selvitro.customer.auth.MemorySessionVault
import it.selvitro.customer.auth.SessionStore
import it.selvitro.customer.auth.SessionVault
import it.selvitro.customer.features.explore.HomeCache
import it.selvitro.customer.features.profile.signOutFromProfile
import it.selvitro.customer.features.transfer.EncryptedGuestTenderVault
import it.selvitro.customer.features.transfer.GuestTenderVault
import it.selvitro.customer.features.transfer.GuestTenders
import it.selvitro.customer.features.transfer.MemoryGuestTenderVault
import it.selvitro.customer.features.transfer.TransferPreset
import it.selvitro.customer.features.trips.FileTripsCache
import it.selvitro.customer.payments.DepositPaymentFlow
import it.selvitro.customer.payments.NoPaymentPresenter
import it.selvitro.customer.payments.PaymentPresenting
import it.selvitro.customer.payments.StripePaymentPresenter

import java.io.File
import java.util.concurrent.CancellationException

/** Grafo di dipendenze semplice (niente DI framework). `create` costruisce
 *  l'implementazione reale; i campi `var` permettono di sostituire le dipendenze. */
class AppGraph(
    val prefs: KeyValueStore,
    val localeStore: LocaleStore,
    val reachability: Reachability,
    vault: SessionVault = MemorySessionVault(),
    tripsCache: TripsCacheStore = NoTripsCache,
    guestTenderVault: GuestTenderVault = MemoryGuestTenderVault(),
    systemTags: () -> List<String>,
) {
    /** Cache home predefinita, installata da [installHomeCache]. */
    var defaultHomeCache: HomeCache? = null
        /**
         * Only installHomeCache sets this, so it keeps the installed instance even after homeCache
         * is pointed elsewhere.
         */
        private set

    /** Cache home corrente. */
    var homeCache: HomeCache? = null

    /** Cache dei viaggi (on-disk in [create]). */
    val tripsCache: TripsCacheStore = tripsCache

    /** Preset di transfer, consumato una sola volta tramite [takeTransferPreset]. */
    var transferPreset: TransferPreset? = null

    /**
     * Returns the pending preset and clears it, so a second call returns null until a new preset
     * is assigned.
     */
    fun takeTransferPreset(): TransferPreset? =
        transferPreset.also { transferPreset = null }

    /**
     * The api lambda reads the current api on each call, so it sees a later replaceApi. The initial
     * locale is resolved only once, here, from the stored tags and the system tags.
     */
    val appState: AppState = AppState(
        contentApi = { api },
        reachability = reachability,
        initialLocale = AppLanguage.resolve(localeStore.get(), systemTags()),
    )

    /** Origine del backend, letta una volta: la proprietà `selvitro.baseUrl` (server sostitutivo
     *  in prove e test), altrimenti quella di produzione. GoTrue sta sotto `/auth/v1`. */
    val baseUrl: String = System.getProperty("selvitro.baseUrl") ?: "https://app-host.example"

    /**
     * The locale lambda reads appState.locale on every call, so a language change reaches requests
     * without rebuilding the client; the private setter leaves replaceApi as the only way to swap
     * it.
     */
    var api: TravelerApiContract = TravelerApi(baseUrl = baseUrl, locale = { appState.locale })
        private set

    /** Loader della home; di default lo stesso [api]. */
    var homeLoader: HomeLoading = api

    /** Loader delle offerte; di default lo stesso [api]. */
    var dealsLoader: DealsLoading = api

    // Client GoTrue per la sessione account; sostituibile con replaceAccountBackend.
    var goTrue: GoTrueClient = GoTrueClient(baseUrl)
        private set
    /**
     * Built from the goTrue declared just above, so that field must stay initialized first;
     * holding it in state lets readers of session see a replacement.
     */
    private val sessionState = mutableStateOf(SessionStore(goTrue, vault))
    var session: SessionStore
        get() = sessionState.value
        private set(value) { sessionState.value = value }
    var accountApi: AccountApiContract = AccountApi(
        baseUrl = baseUrl,
        locale = { appState.locale },
        auth = { session },
    )
    /** Operazioni live del transfer: istanza AccountApi separata, sostituibile. */
    var transferLive: TransferLiveCalls = AccountApi(
        baseUrl = baseUrl,
        locale = { appState.locale },
        auth = { session },
    )

    /** Righi guest conservati nel vault fornito. */
    val guestTenders: GuestTenders = GuestTenders(guestTenderVault)

    /** Loader dei viaggi; di default lo stesso [accountApi]. */
    var tripsLoader: TripsLoading = accountApi

    /**
     * this.tripsCache selects the property rather than the constructor parameter; both hold the
     * same instance.
     */
    private val accountState =
        mutableStateOf(AccountState(session, this.tripsCache))
    var account: AccountState
        get() = accountState.value
        private set(value) { accountState.value = value }

    val router: AppRouter = AppRouter()

    /** Stato della partenza, persistito nelle prefs. */
    val departure = DepartureState(prefs)

    /** Localizzatore approssimativo: [NoLocator] finché [create] non installa
     *  quello Android. */
    var locator: CoarseLocator = NoLocator

    // Sostituiti in create() con il presenter Stripe reale. Default no-op.
    var stripe: StripePaymentPresenter? = null
        /**
         * Stays null unless installStripe runs, and only create calls it.
         */
        private set
    var paymentPresenter: PaymentPresenting = NoPaymentPresenter

    /** Config pagamenti: prima quella già caricata in [appState], altrimenti
     *  fetch da [api]; in caso di errore null. */
    var paymentsConfig: suspend () -> PaymentsConfig? = {
        appState.config?.payments
            ?: try { api.config().payments } catch (e: CancellationException) { throw e } catch (e: Exception) { null }
    }

    /** Flusso di pagamento deposito; ogni chiamata legge il backend account e
     *  il presenter correnti del grafo. */
    fun depositFlow(strings: Strings): DepositPaymentFlow =
        DepositPaymentFlow(
            api = object : DepositPayments {
                // Each method forwards to accountApi as it is at call time, so a flow built before
                // replaceAccountBackend uses the new backend.
                override suspend fun depositIntent(ref: String) = accountApi.depositIntent(ref)
                override suspend fun stripeIntent(paymentId: String) = accountApi.stripeIntent(paymentId)
                override suspend fun paymentStatus(paymentId: String) = accountApi.paymentStatus(paymentId)
            },
            presenter = object : PaymentPresenting {
                // Forwards to paymentPresenter when pay runs, so a flow built before installStripe
                // still presents through Stripe once it is installed.
                override suspend fun pay(
                    setup: PaymentSetup,
                    config: PaymentsConfig,
                    clientSecret: suspend () -> String,
                ) = paymentPresenter.pay(setup, config, clientSecret)
            },
            config = { paymentsConfig() },
            strings = strings,
        )

    /** Installa il presenter Stripe reale (usato da [create]). */
    private fun installStripe(presenter: StripePaymentPresenter) {
        // Both fields get the same instance, so stripe and paymentPresenter point to one presenter
        // after this call.
        stripe = presenter
        paymentPresenter = presenter
    }

    /** Sostituisce client GoTrue, backend account, sessione e stato account. */
    fun replaceAccountBackend(goTrue: GoTrueClient, api: AccountApiContract, vault: SessionVault) {
        // goTrue is assigned first; the new SessionStore below is built from this client and
        // vault, not the old ones.
        this.goTrue = goTrue
        accountApi = api
        tripsLoader = api
        val store = SessionStore(goTrue, vault)
        session = store
        // The account state is rebuilt on the new store so it no longer refers to the previous
        // session; both assignments go through Compose state.
        account = AccountState(store, tripsCache)
    }

    /** Installa la cache home come predefinita e corrente. */
    fun installHomeCache(cache: HomeCache) {
        // Sets both fields, so homeCache can be swapped later while defaultHomeCache keeps this
        // instance.
        defaultHomeCache = cache
        homeCache = cache
    }

    /** Keeps homeLoader and dealsLoader on the same object as api. */
    fun replaceApi(newApi: TravelerApiContract) {
        api = newApi
        homeLoader = newApi
        dealsLoader = newApi
    }

    /** Chiamate token push se [accountApi] le supporta, altrimenti no-op. */
    val pushApi: PushTokenCalls
        get() = (accountApi as? PushTokenCalls) ?: NoPushTokens

    /** Adattatore chat se supportato da [accountApi], altrimenti null. */
    val conversationsApi: ConversationsApi?
        get() = accountApi as? ConversationsApi

    /** Dettaglio viaggio se supportato da [accountApi], altrimenti null. */
    val tripDetailApi: TripDetailApi?
        get() = accountApi as? TripDetailApi

    /** Contratto di noleggio se supportato da [accountApi], altrimenti null. */
    val rentalContractApi: RentalContractApi?
        get() = accountApi as? RentalContractApi

    /** Preventivi tour; ogni invio legge [accountApi] corrente. */
    val toursQuote: ToursQuote = ToursQuote { accountApi }

    /** Sign-out dell'utente, come dal profilo: deregistra il push, poi chiude la sessione. */
    suspend fun signOut() = signOutFromProfile(this, mutableStateOf(true))

    /** Client backend di produzione a [baseUrl], con la lingua corrente.
     *  Non muta il grafo: per usarlo va passato a [replaceApi]. */
    fun productionApi(baseUrl: String): TravelerApiContract =
        TravelerApi(baseUrl = baseUrl, locale = { appState.locale })

    /** Salva i tag lingua corrispondenti alla scelta indicata. */
    fun applyLanguage(choice: String?) {
        // Only persists the tags through localeStore; this method does not change appState.locale.
        localeStore.set(AppLanguage.tagsFor(choice))
    }

    companion object {
        /** Costruisce il grafo Android reale. */
        fun create(app: Application): AppGraph {
            // A private SharedPreferences file that backs prefs and, through it, the departure
            // state.
            val prefs = SharedPrefsStore(
                app.getSharedPreferences("it.selvitro.app.prefs", Context.MODE_PRIVATE)
            )
            val reachability = Reachability()
            // The monitor is started on the same Reachability that is later handed to the graph,
            // so it updates the instance the app reads.
            NetworkMonitor(app, reachability).start()
            val graph = AppGraph(
                prefs = prefs,
                // Lingue per-app tramite AppCompat; la lingua base viene
                // assicurata prima di costruire il grafo.
                localeStore = AppCompatLocaleStore(app).also { store ->
                    FirstLaunchLanguage.ensureBase(store, prefs)
                },
                reachability = reachability,
                vault = EncryptedSessionVault(app),
                tripsCache = FileTripsCache(File(app.filesDir, "trips")),
                guestTenderVault = EncryptedGuestTenderVault(app),
                systemTags = { systemLanguageTags() },
            ).also {
                // The home cache lives under cacheDir, which Android may clear, while trips are
                // kept under filesDir.
                it.installHomeCache(HomeCache(File(app.cacheDir, "home")))
                // Replaces NoLocator with the Android locator before the graph is returned.
                it.locator = AndroidCoarseLocator(app)
            }
            // installStripe is private, so the real presenter is installed here after
            // construction; until this line paymentPresenter is NoPaymentPresenter.
            graph.installStripe(StripePaymentPresenter(app))
            return graph
        }
    }
}
