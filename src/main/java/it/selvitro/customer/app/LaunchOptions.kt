package it.selvitro.customer.app

import it.selvitro.customer.api.ProductKind
import it.selvitro.customer.features.explore.ExploreCategory

/**
 * The debug launch options, read from intent extras: `bkScreen` opens a screen, `bkProduct` opens a
 * product sheet, `bkMockError`/`bkMockDelay` inject failures/latency, and the other `bk…` extras switch
 * fixtures on. Unknown or malformed values are dropped.
 */
data class LaunchOptions(
    /** `bkScreen name[:arg…]` — the screen this launch opens. */
    val screen: String? = null,
    /** `bkProduct` — a product whose sheet opens on top of the screen. */
    val product: String? = null,
    /** `bkOpenAvailability` — the product sheet opens on its availability. */
    val openAvailability: Boolean = false,
    /** `bkMockError offline|server|loading|refresh|flaky|boats` — a fixture-backed client error. */
    val mockError: String? = null,
    /** `bkMockDelay <ms>` — added latency; 0 when absent or not positive. */
    val mockDelayMs: Long = 0L,
    /** `bkMockDeals` — Explore renders demo deals. */
    val mockDeals: Boolean = false,
    /** `bkMockCatalog` — Explore uses the fixture catalog. */
    val mockCatalog: Boolean = false,
    /** `bkOffline` — forces the offline state. */
    val offline: Boolean = false,
    /** `bkBackOnlineAfter <seconds>` — when the offline state ends; null = never. */
    val backOnlineAfterSeconds: Long? = null,
    /** `bkMinVersion <version>` — pins the minimum version. Dropped unless `CustomerConfig.isKnownVersion`. */
    val minVersion: String? = null,
    /** `bkHomeCacheDir <dir>` — names the Explore cache directory (no `/`, not starting with `.`). */
    val homeCacheDir: String? = null,
    /** `bkKeyboard` — the search opens in editing state. */
    val keyboard: Boolean = false,
    /** `bkTransferDate <n>` — prefills the transfer date n days ahead. */
    val transferDaysAhead: Int? = null,
    /** `bkTransferPax <n>` — prefills the transfer passenger count. */
    val transferPax: Int? = null,
    /** `bkTransferLuggage large` — true; any other value — false. */
    val transferLargeLuggage: Boolean? = null,
    /** `bkTransferTime <HH:MM>` — prefills the transfer time. */
    val transferTime: String? = null,
    /** `bkTransferSubmit` — submits the transfer quote form. */
    val transferSubmit: Boolean = false,
    /** `bkTransferPick from` — opens the from-place picker. */
    val transferPick: String? = null,
    /** `bkResetDefaults` — resets stored preferences at launch. */
    val resetDefaults: Boolean = false,
    /** `bkFirstLaunch` — shows the welcome as on a first launch. */
    val firstLaunch: Boolean = false,
    /** `bkSkipWelcome` — suppresses the welcome. */
    val skipWelcome: Boolean = false,
    /** `bkApiBase <url>` — the API base the client talks to. */
    val apiBase: String? = null,
    /** `bkLocale <code|system>` — in-app language override. Unsupported codes are dropped. */
    val locale: String? = null,
    /** `bkMockAccount maria|new|relay|expired` — a demo session instead of the guest. */
    val mockAccount: String? = null,
    /** `bkSignedIn` — seeds a mock signed-in session. */
    val signedIn: Boolean = false,
    /** The code field length; only 6…10 is accepted. */
    val otpLength: Int? = null,
    /** `bkAuthProviders google,apple` — the comma-separated sign-in providers. */
    val authProviders: String? = null,
    /** `bkLookupRef <ref>` + `bkLookupContact <phone|email>` — prefill the manual-lookup form. */
    val lookupRef: String? = null,
    val lookupContact: String? = null,
    /** `bkTripsSegment upcoming|past` — the trips segment. `bkScreen trips:past` also selects past. */
    val tripsSegment: String? = null,
    /** `bkFakePayment completed|canceled|failed` — the fake payment's result. */
    val fakePayment: String? = null,
    /** `bkMockTripToPay` — the mock booking carries an open balance. */
    val mockTripToPay: Boolean = false,
    /** `bkRentalContract <state>` — the mock rental contract state, lowercased. */
    val mockRentalContract: String? = null,
    /** `bkMockTransferLive` (or `bkMockGara`) — the live transfer mock. */
    val mockTransferLive: Boolean = false,
    /** `bkMockGara` — the simulated gara. */
    val mockGara: Boolean = false,
    /** `bkDeparture <ISO8601>` — the departure override. */
    val departure: String? = null,
) {
    /** `bkScreen trip:42` → "trip". null when absent or empty. */
    val screenName: String?
        get() = screen?.substringBefore(':')?.takeIf { it.isNotEmpty() }

    /** `bkScreen category:CARS` → ["CARS"]. Empty if none. */
    val screenArgs: List<String>
        get() = screen?.split(':')?.drop(1) ?: emptyList()

    /** True when a screen or product is named. */
    val isDebugScreen: Boolean
        get() = screenName != null || product != null

    /** Whether the welcome should show on this launch — null = no directive. */
    val showsWelcome: Boolean?
        get() = when {
            screenName == "welcome" || firstLaunch -> true // always show
            isDebugScreen || skipWelcome -> false // suppress
            else -> null
        }

    /** `bkAuthProviders google,apple` → ["google","apple"]. null when absent. */
    val authProviderList: List<String>?
        get() = authProviders?.split(',')?.map { it.trim().lowercase() }?.filter { it.isNotEmpty() }

    /** `bkScreen welcome:2` → page index 1; absent → 0. Clamped 0…2. */
    val welcomePage: Int
        get() = screenName
            ?.takeIf { it == "welcome" }
            ?.let { screenArgs.firstOrNull()?.toIntOrNull() ?: 1 }
            ?.minus(1)
            ?.coerceIn(0, 2)
            ?: 0

    /** The failure fixture for the help/privacy screens: `bkScreen help:offline` /
     *  `privacy:error` → "offline"/"error"; else null. */
    val contentFailure: String?
        get() {
            if (screenName != "help" && screenName != "privacy") return null
            return when (screenArgs.firstOrNull { it == "offline" || it == "error" }) {
                "offline" -> "offline"
                "error" -> "error"
                else -> null
            }
        }

    /** True for the sign-in and booking-lookup screens. */
    val isAccountScreen: Boolean get() = screenName in ACCOUNT_SCREENS

    /** The tab a debug launch lands on; any other screen → EXPLORE. */
    val tab: Tab
        get() = when (screenName) {
            "trip", "trips", "lookup", "lookup-found", "lookup-notfound", "expired",
            "add-booking", "add-booking-notfound", "signin-sheet", "code-sheet",
            "phone-verify" -> Tab.TRIPS
            "messages" -> Tab.MESSAGES
            "profile", "language", "help", "legal", "privacy" -> Tab.PROFILE
            else -> Tab.EXPLORE
        }

    /** The routes this launch opens, in push order. */
    fun initialRoutes(): List<Any> = buildList {
        val arg0 = screenArgs.firstOrNull()?.takeIf { it.isNotEmpty() }
        when (screenName) {
            "language" -> add(LanguageRoute)
            "destination" -> arg0?.let { add(DestinationRoute(it)) }
            // `bkScreen search:<query>`; bare `search` or `bkKeyboard` opens it in editing state.
            "search" -> {
                val isLive = keyboard || screenArgs.isEmpty()
                add(SearchRoute(screenArgs.joinToString(":"), isLive))
            }
            // `bkScreen tender:<id>[:<id>]`.
            "tender" -> arg0?.let { add(TenderOffersRoute(it, screenArgs.getOrNull(1)?.takeIf { s -> s.isNotEmpty() })) }
            "tourmeta" -> arg0?.let {
                add(CategoryRoute("EXPERIENCES"))
                add(TourMetaRoute(it))
            }
            "privacy" -> add(PrivacyRoute)
            "gallery" -> add(GalleryRoute)
            "help" -> add(HelpRoute)
            // `bkScreen trip:<id>[:return][:rental]`; `rental` also opens the rental contract.
            "trip" -> arg0?.let {
                add(TripDetailRoute(it, screenArgs.getOrNull(1)?.takeIf { s -> s == "return" }))
                if ("rental" in screenArgs.drop(1)) add(RentalContractRoute(it))
            }
            // TRANSFERS has no category route; the launch stays on Explore.
            "category" -> arg0?.let { ExploreCategory.fromDebugName(it) }?.let { cat ->
                if (cat != ExploreCategory.TRANSFERS) {
                    // The optional second segment is the source of a boat-tour category.
                    val src = screenArgs.getOrNull(1)?.takeIf { it.isNotEmpty() && cat == ExploreCategory.BOAT_TOURS }
                    add(CategoryRoute(cat.name, src))
                }
            }
            "deals" -> add(DealsRoute)
            "legal" -> add(LegalRoute(arg0 ?: "terms"))
            "tours" -> add(CategoryRoute("EXPERIENCES"))
            // `bkScreen transfer:<place>[:<place>]` opens the quote prefilled; bare opens the empty form.
            "transfer" -> add(
                TransferQuoteRoute(
                    arg0?.takeIf { it.isNotEmpty() },
                    screenArgs.getOrNull(1)?.takeIf { it.isNotEmpty() },
                ),
            )
        }
        product?.let { ref -> productRoute(ref)?.let { add(it.copy(openAvailability = openAvailability)) } }
    }

    companion object {
        /** Screens of the sign-in and booking-lookup flows. */
        private val ACCOUNT_SCREENS = setOf(
            "signin", "signin-sheet", "code", "code-sheet", "code-error", "code-locked",
            "expired", "claim", "relay", "lookup", "lookup-found", "lookup-notfound",
            "add-booking", "add-booking-notfound", "phone-verify",
        )

        /** The accepted `bkMockAccount` values. */
        val MOCK_ACCOUNTS = setOf("maria", "new", "relay", "expired")

        /** The accepted `bkFakePayment` values. */
        val FAKE_PAYMENTS = setOf("completed", "canceled", "failed")

        /**
         * Decodes a `bkProduct` value, `kind:id[@source]`, into a product route: kind and id, plus an
         * optional source that only a boat may carry. null when the id is missing or the kind is unknown.
         */
        fun productRoute(raw: String): ProductRoute? {
            val parts = raw.split('@', limit = 2)
            val idPart = parts[0].split(':')
            if (idPart.size != 2 || idPart[1].isEmpty()) return null
            val kind = ProductKind.entries.firstOrNull { it.wire == idPart[0] } ?: return null
            val src = parts.getOrNull(1)?.takeIf { it.isNotEmpty() && kind == ProductKind.BOAT }
            return ProductRoute(kind = kind.wire, slug = idPart[1], departure = src)
        }

        /** Builds [LaunchOptions] from the intent extras; unknown values are dropped. */
        fun from(extras: Map<String, Any?>): LaunchOptions = LaunchOptions(
            screen = extras.text("bkScreen"),
            product = extras.text("bkProduct")?.takeIf { productRoute(it) != null },
            openAvailability = extras.flag("bkOpenAvailability"),
            mockError = extras.text("bkMockError")
                ?.takeIf { it in setOf("offline", "server", "loading", "refresh", "flaky", "boats") },
            mockDelayMs = extras.number("bkMockDelay")?.toLong()?.takeIf { it > 0 } ?: 0L,
            mockDeals = extras.flag("bkMockDeals"),
            mockCatalog = extras.flag("bkMockCatalog"),
            offline = extras.flag("bkOffline"),
            backOnlineAfterSeconds = extras.number("bkBackOnlineAfter")?.toLong()?.takeIf { it > 0 },
            minVersion = extras.text("bkMinVersion")?.takeIf { CustomerConfig.isKnownVersion(it) },
            // A plain directory name only: no separators, not hidden.
            homeCacheDir = extras.text("bkHomeCacheDir")?.takeUnless { it.contains('/') || it.startsWith('.') },
            keyboard = extras.flag("bkKeyboard"),
            transferDaysAhead = extras.number("bkTransferDate"),
            transferPax = extras.number("bkTransferPax"),
            transferLargeLuggage = extras.text("bkTransferLuggage")?.let { it == "large" },
            transferTime = extras.text("bkTransferTime"),
            transferSubmit = extras.flag("bkTransferSubmit"),
            transferPick = extras.text("bkTransferPick")?.takeIf { it == "from" || it == "" },
            resetDefaults = extras.flag("bkResetDefaults"),
            firstLaunch = extras.flag("bkFirstLaunch"),
            skipWelcome = extras.flag("bkSkipWelcome"),
            apiBase = extras.text("bkApiBase"),
            // `system` or a supported language; anything else is dropped.
            locale = extras.text("bkLocale")?.takeIf { it == "system" || it in AppLanguage.supported },
            mockAccount = extras.text("bkMockAccount")?.lowercase()?.takeIf { it in MOCK_ACCOUNTS },
            signedIn = extras.flag("bkSignedIn"),
            otpLength = extras.number("")?.takeIf { it in 6..10 },
            authProviders = extras.text("bkAuthProviders"),
            lookupRef = extras.text("bkLookupRef"),
            lookupContact = extras.text("bkLookupContact"),
            // Without a valid `bkTripsSegment`, `bkScreen trips:past` selects the past segment.
            tripsSegment = extras.text("bkTripsSegment")?.lowercase()
                ?.takeIf { it == "upcoming" || it == "past" }
                ?: extras.text("bkScreen")?.split(':')?.takeIf { it.first() == "trips" }
                    ?.drop(1)?.firstOrNull { it == "past" },
            fakePayment = extras.text("bkFakePayment")?.lowercase()?.takeIf { it in FAKE_PAYMENTS },
            mockTripToPay = extras.flag("bkMockTripToPay"),
            mockRentalContract = extras.text("bkRentalContract")?.lowercase(),
            // `bkMockGara` also turns on the live transfer mock.
            mockTransferLive = extras.flag("bkMockTransferLive") || extras.flag("bkMockGara"),
            mockGara = extras.flag("bkMockGara"),
            departure = extras.text("bkDeparture"),
        )

        private fun Map<String, Any?>.text(key: String): String? =
            when (val value = get(key)) {
                is String -> value.trim().takeIf { it.isNotEmpty() }
                is Number, is Boolean -> value.toString()
                else -> null
            }

        private fun Map<String, Any?>.flag(key: String): Boolean =
            when (val value = get(key)) {
                is Boolean -> value
                is String -> value.equals("true", true) || value == "1" || value.equals("yes", true)
                is Number -> value.toInt() != 0
                else -> false
            }

        private fun Map<String, Any?>.number(key: String): Int? =
            when (val value = get(key)) {
                is Number -> value.toInt()
                is String -> value.trim().removePrefix("+").toIntOrNull()
                else -> null
            }
    }
}
