/*
 * Holds one traveler session in memory and in a vault, and exposes it as Compose-observable state.
 * accessToken returns the current token, or refreshes it through forceRefresh when it is within
 * the leeway of expiry. Concurrent refreshes share one deferred, which is guarded by a mutex.
 * persist and wipe are the only paths after construction that change stored, the vault and state
 * together, so the three stay in step. Expiry and sign-out both go through wipe, which passes the
 * user id to the registered hooks.
 */
package it.selvitro.customer.auth

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.time.Instant
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * The single owner of the traveler's auth session: who is signed in, the refresh of its
 * tokens, and the wipe on expiry or sign-out.
 */
public class SessionStore(
    private val client: GoTrueRefreshing,
    private val vault: SessionVault,
    private val now: () -> Instant = { Instant.now() },
) : TravelerAuthProvider {
    /** The non-secret account a signed-in session carries, for display. */
    public data class Account(
        val userId: String,
        val email: String?,
        val providers: List<String>,
        val fullName: String?,
    )

    // The state is SignedIn exactly when stored is non-null, because init, persist and wipe always
    // set both.
    public sealed interface State {
        public data object SignedOut : State

        public data class SignedIn(
            val account: Account,
        ) : State
    }

    /** Observable session state; only this store changes it. */
    public var state: State by mutableStateOf(State.SignedOut)
        private set

    /** Replaced with a new value on each [expire]; cleared by [adopt] and [signOut]. */
    public data class Expiry(
        val id: Long,
        val email: String?,
    )

    // Each expire takes a fresh id from expiryCounter, so two expiries for the same email still
    // compare unequal and observers see a change.
    public var expiry: Expiry? by mutableStateOf(null)

    private var expiryCounter = 0L

    /** Observers notified with the signed-out user id. */
    private val signOutHooks = mutableListOf<(String) -> Unit>()

    /** The in-flight refresh, if any, shared by every caller that arrives during it. */
    private val refreshMutex = Mutex()
    // Read and written only under refreshMutex. It is non-null while a refresh runs and is reset
    // after it settles, so a later call starts a new refresh.
    private var pending: CompletableDeferred<String>? = null

    // The current session; read from any thread.
    @Volatile
    private var stored: StoredSession? = null

    // Restoring assigns stored and state directly rather than calling persist, so the loaded
    // session is not written back to the vault.
    init {
        // Restore a persisted session, if any.
        vault.load()?.let {
            stored = it
            state = State.SignedIn(accountOf(it))
        }
    }

    public val account: Account? get() = (state as? State.SignedIn)?.account
    public val isSignedIn: Boolean get() = state is State.SignedIn

    /**
     * Adopt a freshly established session: persist it, switch to signed-in and clear any
     * prior [expiry].
     */
    public fun adopt(session: GoTrueSession) {
        persist(
            StoredSession(
                session.accessToken,
                session.refreshToken,
                session.expiresAt.epochSecond,
                session.user.id,
                session.user.email,
                session.user.providers,
                session.user.fullName,
            ),
        )
        expiry = null
    }

    override suspend fun accessToken(): String {
        val current = stored ?: throw AuthError.SessionExpired
        // For example, a token expiring at 1000 with now at 950 has 50 seconds left, which is not
        // above 60, so it is refreshed; at 930 it has 70 seconds left and is returned as is.
        return if (current.expiresAtEpochSec - now().epochSecond > REFRESH_LEEWAY_SEC) {
            current.accessToken
        } else {
            forceRefresh()
        }
    }

    override suspend fun forceRefresh(): String {
        // The caller that creates the deferred runs the refresh; everyone else awaits it.
        val gate: CompletableDeferred<String>
        val ownedRefresh: Pair<CompletableDeferred<String>, StoredSession>?
        refreshMutex.withLock {
            val alreadyRefreshing = pending
            if (alreadyRefreshing != null) {
                gate = alreadyRefreshing
                ownedRefresh = null
            } else {
                // Throwing here creates no deferred, so pending stays null.
                val current = stored ?: throw AuthError.SessionExpired
                gate = CompletableDeferred()
                pending = gate
                ownedRefresh = gate to current
            }
        }

        if (ownedRefresh != null) {
            val (deferred, current) = ownedRefresh
            try {
                // NonCancellable lets the refresh finish and complete the deferred even if the
                // owning caller is cancelled, because other callers are awaiting it.
                withContext(NonCancellable) { refreshFrom(current) }
                    .also { deferred.complete(it) }
            } catch (cause: Throwable) {
                // Every failure, including SessionExpired, reaches all waiters through the
                // deferred.
                deferred.completeExceptionally(cause)
            } finally {
                // Without NonCancellable, a cancelled owner could leave pending set, and later
                // calls would keep receiving that completed result instead of starting a new
                // refresh.
                withContext(NonCancellable) {
                    refreshMutex.withLock { pending = null }
                }
            }
        }

        // The owner awaits its own deferred too, so it returns or rethrows exactly as the waiters
        // do.
        return gate.await()
    }

    private suspend fun refreshFrom(current: StoredSession): String {
        val session =
            try {
                client.refresh(current.refreshToken)
            } catch (e: AuthError.SessionExpired) {
                // Only expire if the store still holds the session that failed to refresh.
                if (stored == current) expire()
                throw AuthError.SessionExpired
            }
        // stored changed during the network call, through adopt, signOut or expire. The refreshed
        // tokens are dropped and whatever token is current is returned instead.
        if (stored != current) {
            return tokenAfterConcurrentChange()
        }
        // providers fall back to the old list only when the new list is empty.
        val refreshed =
            StoredSession(
                session.accessToken,
                session.refreshToken,
                session.expiresAt.epochSecond,
                session.user.id,
                // Keep the previous display fields when the refreshed user omits them.
                session.user.email ?: current.email,
                session.user.providers.ifEmpty { current.providers },
                session.user.fullName ?: current.fullName,
            )
        persist(refreshed)
        return refreshed.accessToken
    }

    /** Wipes the whole session and emits exactly one new [Expiry]. */
    override fun expire() {
        // Expire at most once: nothing to do once the session is already gone.
        if (stored == null) return
        // The email is read before wipe clears stored.
        val email = stored?.email ?: account?.email
        wipe()
        // Pre-increment makes the first id 1.
        expiry = Expiry(id = ++expiryCounter, email = email)
    }

    /**
     * User-initiated sign-out: revoke remotely, then wipe locally. The local wipe happens
     * even if the revoke fails.
     */
    public suspend fun signOut() {
        try {
            // If client.signOut throws, the finally block still wipes, and the exception then
            // propagates to the caller.
            stored?.let { client.signOut(it.accessToken) }
        } finally {
            wipe()
            // Clearing expiry keeps a user sign-out distinct from an expiry, which always sets
            // one.
            expiry = null
        }
    }

    /** Register an observer of sign-outs. */
    public fun onSignOut(hook: (userId: String) -> Unit) {
        signOutHooks += hook
    }

    @Throws(AuthError.SessionExpired::class)
    private fun tokenAfterConcurrentChange(): String =
        stored?.accessToken ?: throw AuthError.SessionExpired

    private fun wipe() {
        // The id is captured before stored is cleared, with the state's account as a fallback.
        val uid = stored?.userId ?: account?.userId
        stored = null
        vault.clear()
        state = State.SignedOut
        // Iterating a copy lets a hook call onSignOut without disturbing the loop. Hooks run only
        // when a user id was known.
        if (uid != null) signOutHooks.toList().forEach { it(uid) }
    }

    private fun persist(s: StoredSession) {
        // stored is set first, so accessToken sees the new session before the vault write and the
        // state change.
        stored = s
        vault.save(s)
        state = State.SignedIn(accountOf(s))
    }

    private fun accountOf(s: StoredSession): Account = Account(s.userId, s.email, s.providers, s.fullName)

    public companion object {
        /** Tokens within this many seconds of expiry are refreshed before use. */
        public const val REFRESH_LEEWAY_SEC: Long = 60
    }
}
