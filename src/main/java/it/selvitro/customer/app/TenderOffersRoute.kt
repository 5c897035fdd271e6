package it.selvitro.customer.app

import kotlinx.serialization.Serializable

/**
 * The offers of tender [jobId]. [kind] is the tender kind's wire value
 * ([it.selvitro.customer.features.transfer.TenderKind.wire]); null = a transfer.
 */
@Serializable
data class TenderOffersRoute(val jobId: String, val kind: String? = null)
