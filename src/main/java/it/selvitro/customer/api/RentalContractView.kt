/*
 * Defines the serializable model of a customer's rental contract view: whether one is available,
 * payment and document state, the checks and blockers that gate signing, the contract text with
 * its clauses, penalties and specific-approval section, the driver's licence, and vehicle
 * handovers. Nested types hold no logic and only shape the decoded payload.
 */
package it.selvitro.customer.api

import kotlinx.serialization.Serializable

/**
 * Every top-level property has a default, so kotlinx.serialization can decode a payload that omits
 * any of them; the flags then read false and the lists empty.
 */
@Serializable
data class RentalContractView(
    val available: Boolean = false,
    val ref: String? = null,
    val vehicle: String? = null,
    val paid: Boolean = false,
    val requirements: Requirements? = null,
    val requiredDocuments: List<String> = emptyList(),
    val documentsStatus: String? = null,
    val rejectReason: String? = null,
    val checks: List<Check> = emptyList(),
    val contractStatus: String? = null,
    val signedAt: String? = null,
    val signerName: String? = null,
    val pdfAvailable: Boolean = false,
    val contract: Contract? = null,
    val contractHash: String? = null,
    val documents: List<Document> = emptyList(),
    val licence: Licence? = null,
    val canSign: Boolean = false,
    val blockers: List<String> = emptyList(),
    val canEditDocuments: Boolean = false,
    val handovers: List<Handover> = emptyList()
) {
    @Serializable data class Requirements(val category: String? = null, val minAge: Int? = null)
    /**
     * A check that omits severity decodes with severity "warning", while code is required.
     */
    @Serializable data class Check(val code: String, val severity: String = "warning")

    @Serializable data class Document(
        val kind: String,
        val createdAt: String? = null,
        val url: String? = null,
    )

    /**
     * Only categories has a default, so a licence object missing any other field makes decoding of
     * the whole view fail.
     */
    @Serializable data class Licence(
        val holderName: String,
        val number: String,
        val categories: List<String> = emptyList(),
        val expiry: String,
        val birthDate: String,
    )

    /**
     * Display texts default to empty strings rather than null, while version, title,
     * specificApproval, acceptAll and acceptSpecific must be present.
     */
    @Serializable data class Contract(
        val version: String,
        val title: String,
        val banner: String = "",
        val bannerNote: String = "",
        val intro: String = "",
        val clauses: List<Clause> = emptyList(),
        val operatorExtra: Extra? = null,
        val penalties: Penalties? = null,
        val specificApproval: Specific,
        val acceptAll: String,
        val acceptSpecific: String,
    )

    @Serializable data class Clause(
        val id: String,
        val number: Int,
        val title: String,
        val body: String,
        val specificApproval: Boolean = false,
    )

    @Serializable data class Extra(
        val title: String,
        val note: String,
        val text: String,
    )

    @Serializable data class Penalties(
        val title: String,
        val note: String,
        val items: List<Item> = emptyList(),
    ) {
        @Serializable data class Item(val label: String, val amount: String)
    }

    @Serializable data class Specific(
        val text: String,
        val clauses: List<Int> = emptyList(),
    )

    /**
     * Absent km and fuelLevel decode to null, and an empty JSON object decodes as a Damage with an
     * empty note and no photos.
     */
    @Serializable data class Handover(
        val kind: String,
        val at: String? = null,
        val km: Int? = null,
        val fuelLevel: Int? = null,
        val damages: List<Damage> = emptyList(),
    ) {
        @Serializable data class Damage(val note: String = "", val photos: List<String> = emptyList())
    }
}
