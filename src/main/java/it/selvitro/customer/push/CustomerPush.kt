/*
 * Keeps the device's Firebase Cloud Messaging token registered with the backend and turns
 * notification taps into a pending navigation target. Registration work runs on a process-wide IO
 * scope with a supervisor job, so one failed launch does not cancel the others. Each launch
 * fetches the token through currentToken and swallows ordinary errors. Signed-in sends record
 * lastToken, which unregister later removes and clears. Guest registrations are deduplicated
 * through guestSent, which onNewToken empties when the token rotates. handleIntent publishes into
 * the pending flow, and consume clears it after the UI has acted.
 */
package it.selvitro.customer.push

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import it.selvitro.customer.api.PushTokenCalls
import it.selvitro.customer.features.transfer.GuestTender
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlin.coroutines.resume

/**
 * Registrazione del token FCM presso il backend e gestione del tap sulla notifica.
 *
 * - **Cliente autenticato** → [register]/[onNewToken]: il token viene inviato con
 *   [PushTokenCalls.registerPushToken] e rimosso al logout con [unregister].
 * - **Ospite** → [registerGuests]: il token viene registrato per ogni tender ospite con
 *   [PushTokenCalls.registerGuestPushToken].
 * - Senza Firebase configurato → [isAvailable] falso e nessuna registrazione.
 */
object CustomerPush {

    const val CHANNEL_ID = "bk_app"

    /** Scope di processo per le chiamate di registrazione (IO, supervisor). */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Ultimo token comunicato al backend: permette di rimuoverlo al logout. */
    @Volatile
    private var lastToken: String? = null

    /** Vero se il permesso notifiche è già stato chiesto in questo processo. */
    @Volatile
    var askedThisRun: Boolean = false

    /**
     * Torna VERO solo se Firebase è inizializzato (almeno una app presente); qualsiasi
     * errore conta come non disponibile.
     */
    fun isAvailable(context: Context): Boolean =
        runCatching { FirebaseApp.getApps(context).isNotEmpty() }.getOrDefault(false)

    /**
     * VERO quando va chiesto il permesso: notifiche disponibili ma permesso non ancora
     * concesso (Android 13+). Sotto Android 13 torna sempre falso.
     */
    fun needsPermission(context: Context): Boolean =
        isAvailable(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                context, Manifest.permission.POST_NOTIFICATIONS,
            ) != PackageManager.PERMISSION_GRANTED

    /**
     * Estrae il [PushTarget] dagli extras dell'intent di notifica. Se valido lo pubblica in
     * [pending], rimuove le chiavi dall'intent e torna VERO.
     */
    fun handleIntent(intent: Intent?): Boolean {
        if (intent == null) return false
        val extras = intent.extras ?: return false
        // Every key in PushTarget.KEYS is looked up, with missing extras mapped to null, and
        // PushTarget.of returning null means the intent carries no usable target.
        val map = PushTarget.KEYS.associateWith { extras.getString(it) }
        val target = PushTarget.of(map) ?: return false
        _pending.value = target
        // The keys are stripped only after the target is published, so reading this same intent
        // again does not find them.
        PushTarget.KEYS.forEach { intent.removeExtra(it) }
        return true
    }

    /** Target di navigazione in attesa, estratto dall'intent della notifica. */
    private val _pending = MutableStateFlow<PushTarget?>(null)
    /**
     * This is a read-only view: a value stays until consume sets it to null or another handled
     * intent replaces it.
     */
    val pending: StateFlow<PushTarget?> = _pending.asStateFlow()

    /** Consuma il target in attesa. */
    fun consume() {
        _pending.value = null
    }

    /** Ottiene il token corrente e lo invia al backend. */
    fun register(context: Context, api: PushTokenCalls) {
        // Without Firebase no coroutine is started, and a null token also ends the launch without
        // sending anything.
        if (!isAvailable(context)) return
        scope.launch {
            val fid = currentToken() ?: return@launch
            send(api, fid)
        }
    }

    /**
     * Ospite: ottiene il token corrente e lo registra per ogni tender, una sola volta per
     * coppia (jobId, token). Le coppie registrate con successo vengono ricordate in [guestSent].
     */
    fun registerGuests(context: Context, api: PushTokenCalls, tenders: List<GuestTender>) {
        if (!isAvailable(context) || tenders.isEmpty()) return
        scope.launch {
            val fid = currentToken() ?: return@launch
            tenders.forEach { tender ->
                val key = "${tender.jobId}|$fid"
                // guestSent is also cleared by onNewToken from other threads, so every read and
                // write of it happens under its own lock.
                if (synchronized(guestSent) { key in guestSent }) return@forEach // dedup
                // Errori ignorati: la coppia non viene segnata e sarà ritentata.
                val sent = try {
                    api.registerGuestPushToken(tender.jobId, tender.guestToken, fid)
                    true
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    false
                }
                if (sent) {
                    synchronized(guestSent) { guestSent.add(key) }
                }
            }
        }
    }

    /** Coppie "jobId|token" già registrate. Svuotato da [onNewToken]. */
    private val guestSent = mutableSetOf<String>()

    /**
     * Token ruotato: dimentica le registrazioni ospite e, se l'utente è autenticato,
     * invia il nuovo token al backend.
     */
    fun onNewToken(api: PushTokenCalls, signedIn: Boolean, token: String) {
        // The clear happens before the signed-in check, so guests also re-register every tender on
        // the next registerGuests call with the new token.
        synchronized(guestSent) { guestSent.clear() }
        if (!signedIn) return
        scope.launch { send(api, token) }
    }

    /** Invia il token al backend e, se riesce, lo ricorda in [lastToken]. */
    private suspend fun send(api: PushTokenCalls, token: String) {
        try {
            api.registerPushToken(token)
            // lastToken is updated only after the backend call returns normally, so unregister
            // targets a token that was actually accepted.
            lastToken = token
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Errore ignorato: il token verrà reinviato alla prossima registrazione.
        }
    }

    /** Rimuove l'ultimo token inviato (al logout). Best-effort, con timeout di 3 secondi. */
    suspend fun unregister(api: PushTokenCalls) {
        // If no token was ever sent successfully, there is nothing to remove and the call returns
        // at once.
        val token = lastToken ?: return
        try {
            // On timeout withTimeoutOrNull returns null instead of throwing, so after 3000 ms
            // logout continues as if removal had failed.
            withTimeoutOrNull(3000) { api.removePushToken(token) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Errore ignorato: il token viene comunque dimenticato.
        }
        // The token is forgotten on every non-cancelled path, including timeout and failure, so a
        // later unregister does not retry the old token.
        lastToken = null
    }

    /** Token FCM corrente; null se la richiesta fallisce. */
    private suspend fun currentToken(): String? = runCatching {
        // This bridges the Play Services task callback to a coroutine: an unsuccessful task
        // resumes with null, and any thrown exception becomes null through runCatching.
        suspendCancellableCoroutine { cont ->
            FirebaseMessaging.getInstance().token
                .addOnCompleteListener { task ->
                    cont.resume(if (task.isSuccessful) task.result else null)
                }
        }
    }.getOrNull()
}
