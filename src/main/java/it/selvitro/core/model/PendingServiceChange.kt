package it.selvitro.core.model

import kotlinx.serialization.Serializable

/**
 * Modifica in sospeso di un servizio, con le eventuali righe modificate in [changes].
 */
@Serializable
data class PendingServiceChange(
    val table: String,
    val id: String,
    val notifiedAt: String? = null,
    val byCustomer: Boolean? = null,
    val changes: List<PendingServiceChangeRow>? = null
)
