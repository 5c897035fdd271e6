/*
 * Holds the customer app's observable Compose state: remote content, config, home payload and
 * locale, plus values derived from the config. loadRemoteConfig fetches content and config at the
 * same time through a fresh ContentLoading from contentApi. It writes the results only if the
 * locale captured at the start still matches. syncLocale clears locale-dependent state so the next
 * load fetches again. A local minimum-version override is reapplied after every config write, so a
 * newly loaded config never drops it.
 */
package it.selvitro.customer.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import it.selvitro.customer.api.ApiError
import it.selvitro.customer.api.AppConfig
import it.selvitro.customer.api.AppContent
import it.selvitro.customer.api.ContentLoading
import it.selvitro.customer.api.HomePayload

import java.util.concurrent.CancellationException

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Stato app-level del cliente.
 */
class AppState(
    private val contentApi: () -> ContentLoading,
    val reachability: Reachability,
    initialLocale: String,
    val appVersion: String = CustomerConfig.appVersion,
) {
    var content by mutableStateOf<AppContent?>(null)
    var config by mutableStateOf<AppConfig?>(null)

    /**
     * Errore dell'ultimo caricamento del content (null = ok).
     */
    var contentError by mutableStateOf<ApiError?>(null)
    var home by mutableStateOf<HomePayload?>(null)
    /**
     * The setter is private, so the locale can only change through syncLocale, which also clears
     * the data that depends on it.
     */
    var locale by mutableStateOf(initialLocale)
        private set

    /**
     * Versione minima forzata localmente; riapplicata a ogni config caricato.
     */
    var minVersionOverride: String? = null
        private set

    val isOffline: Boolean get() = reachability.isOffline

    /**
     * Lunghezza OTP dal config, accettata solo in 6..10, altrimenti 8;
     * scadenza in minuti solo se positiva, altrimenti 60.
     */
    val otpLength: Int
        get() = config?.auth?.otpLength?.takeIf { it in 6..10 } ?: 8

    /**
     * For example, a config value of 0 or -5 falls back to 60, and so does a missing auth section.
     */
    val otpExpiryMinutes: Int
        get() = config?.auth?.otpExpiryMinutes?.takeIf { it > 0 } ?: 60

    /**
     * This is false when the config is null, when "google" is not listed, or when no Google client
     * is configured.
     */
    val offersGoogle: Boolean
        get() = config?.auth?.providers?.contains("google") == true &&
            CustomerConfig.hasGoogleClient

    val offersApple: Boolean get() = false

    /**
     * "Aggiornamento obbligatorio" in-app: solo se il config indica
     * android.minVersion e la versione dell'app è riconosciuta.
     */
    val updateRequired: Boolean
        get() {
            // With no config, or no android minVersion, no update is forced.
            val minVersion = config?.android?.minVersion ?: return false
            if (!CustomerConfig.isKnownVersion(appVersion)) return false
            return CustomerConfig.isVersion(appVersion, minVersion)
        }

    fun syncLocale(newLocale: String) {
        if (newLocale == locale) return
        locale = newLocale
        content = null
        contentError = null
        home = null
    }

    fun overrideMinVersion(version: String) {
        minVersionOverride = version
        applyMinVersionOverride()
    }

    /**
     * Carica content + config in parallelo e li applica sul locale catturato
     * a inizio caricamento: se durante l'await la lingua è cambiata, il risultato
     * stantìo viene scartato. `content` non viene azzerato qui: durante un retry
     * l'ultimo contenuto noto continua a servire la UI.
     */
    suspend fun loadRemoteConfig() {
        val forLocale = locale
        // The error is reset only when nothing is on screen; when content is already shown, an old
        // error stays until the next success.
        if (content == null) contentError = null
        val api = contentApi()
        // coroutineScope returns only after both requests finish; attempt turns failures into
        // Result values, so one failing request does not cancel the other.
        val (contentResult, configResult) = coroutineScope {
            val contentJob = async { attempt { api.content() } }
            val configJob = async { attempt { api.config() } }
            contentJob.await() to configJob.await()
        }
        if (locale != forLocale) return // lingua cambiata durante l'await: risultato scartato
        contentResult.onSuccess {
            content = it
            contentError = null
        }
        // Failures that are not an ApiError are reported as ApiError.Server(-1).
        contentResult.onFailure { contentError = it as? ApiError ?: ApiError.Server(-1) }
        // A failed config request keeps the previous config and records no error.
        configResult.onSuccess { config = it }
        applyMinVersionOverride()
    }

    private fun applyMinVersionOverride() {
        val override = minVersionOverride ?: return
        // With no config loaded yet, a placeholder config with features off is built so that the
        // override still takes effect.
        val current = config ?: AppConfig(
            ios = AppConfig.Platform(override, "https://play.google.com/store/apps/details?id=it.selvitro.app"),
            android = AppConfig.Platform(override, "https://play.google.com/store/apps/details?id=it.selvitro.app"),
            flags = AppConfig.Flags(false),
            support = AppConfig.Support("https://wa.me/390000000000"),
        )
        config = current.copy(android = current.android.copy(minVersion = override))
    }

    /**
     * Cancellation is rethrown so that cancelling the caller's scope still stops the load; every
     * other Exception becomes Result.failure.
     */
    private suspend fun <T> attempt(block: suspend () -> T): Result<T> = try {
        Result.success(block())
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }
}
