/*
 * Holds the session in one volatile field without persistence. The stored field is publicly
 * readable but changes only through save and clear.
 */
package it.selvitro.customer.auth

/** In-memory vault; thread-safe via `@Volatile`. */
class MemorySessionVault(initial: StoredSession? = null) : SessionVault {
    @Volatile
    var stored: StoredSession? = initial
        private set

    override fun load(): StoredSession? = stored

    override fun save(session: StoredSession) {
        stored = session
    }

    override fun clear() {
        stored = null
    }
}
