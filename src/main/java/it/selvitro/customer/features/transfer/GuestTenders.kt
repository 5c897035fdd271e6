/*
 * Holds the guest's tenders as Compose state, read once from the vault and rewritten through write
 * on every change, which saves JSON or clears the vault when nothing is left. Claiming queries the
 * account API for each tender that has a reference and removes the settled ones in a single write.
 */
package it.selvitro.customer.features.transfer

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import it.selvitro.customer.api.AccountApiContract
import it.selvitro.customer.api.ClaimByReference
import it.selvitro.customer.api.customerJson

import java.util.concurrent.CancellationException

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer

/**
 * The guest's tendered jobs, tracked locally and persisted through the [vault].
 */
class GuestTenders(private val vault: GuestTenderVault) {
    /**
     * Decoded at construction; a missing or unreadable vault yields an empty list.
     */
    var all: List<GuestTender> by mutableStateOf(read())
        private set

    /** Tenders not yet confirmed. */
    val open: List<GuestTender> get() = all.filter { !it.confirmed }

    fun find(jobId: String): GuestTender? = all.firstOrNull { it.jobId == jobId }

    /** Token of an earlier tender for the same email (ignoring case), route and pickup time, if any. */
    fun tokenFor(email: String, routeLabel: String, pickupIso: String): String? =
        all.firstOrNull {
            it.email.equals(email, ignoreCase = true) &&
                it.routeLabel == routeLabel && it.pickupIso == pickupIso
        }?.guestToken

    /**
     * Replaces any tender with the same jobId and moves it to the end, so each jobId appears at
     * most once.
     */
    fun save(tender: GuestTender) =
        write(all.filterNot { it.jobId == tender.jobId } + tender)

    /**
     * A null ref keeps the stored one; an unknown jobId leaves the list unchanged but still
     * rewrites the vault.
     */
    fun markConfirmed(jobId: String, ref: String?) =
        write(all.map { if (it.jobId == jobId) it.copy(ref = ref ?: it.ref, confirmed = true) else it })

    /** Removes the given jobs from this device. */
    fun remove(jobIds: Set<String>) {
        // Skips a needless vault write when nothing is asked for, as when claimAll claimed none.
        if (jobIds.isEmpty()) return
        write(all.filterNot { it.jobId in jobIds })
    }

    /**
     * Claims every tender that has a reference onto the account and drops the claimed ones
     * from this device. Failed claims are skipped; cancellation is passed on.
     * Returns how many were claimed.
     */
    suspend fun claimAll(api: AccountApiContract): Int {
        val dropped = mutableSetOf<String>()
        for (tender in all) {
            val ref = tender.ref ?: continue
            val settled = try {
                api.claimByReference(ref, tender.email, true).state
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
            // Only CLAIMED or ALREADY_YOURS counts; any other state, or a failed call giving null,
            // keeps the tender on the device.
            if (settled == ClaimByReference.State.CLAIMED ||
                settled == ClaimByReference.State.ALREADY_YOURS
            ) dropped += tender.jobId
        }
        remove(dropped)
        return dropped.size
    }

    /**
     * State is set before persisting, so observers see the new list even if saving throws.
     */
    private fun write(list: List<GuestTender>) {
        all = list
        if (list.isEmpty()) vault.clear() else vault.save(customerJson.encodeToString(SERIALIZER, list))
    }

    private fun read(): List<GuestTender> =
        vault.load()?.let { runCatching { customerJson.decodeFromString(SERIALIZER, it) }.getOrNull() }
            ?: emptyList()

    private companion object {
        val SERIALIZER: KSerializer<List<GuestTender>> = ListSerializer(GuestTender.serializer())
    }
}
