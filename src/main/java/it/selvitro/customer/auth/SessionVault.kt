/*
 * Contract for loading, saving and clearing a single stored session.
 */
package it.selvitro.customer.auth

/** Persistence seam for the session; the real impl is at-rest encrypted. */
interface SessionVault {
    fun load(): StoredSession?
    fun save(session: StoredSession)
    fun clear()
}
