/*
 * Turns a trip summary and a rental-contract view into decisions and localized text for the
 * scooter rental-contract UI. showsEntry decides whether the entry appears at all. docsState
 * classifies the documents, and isComplete and entryLine build on it together with isSigned.
 * signBlocker picks a single blocker code, and blockerText turns that code into a message. Every
 * method is stateless, and the date helpers return the raw input when parsing fails.
 */
package it.selvitro.customer.features.tripdetail

import it.selvitro.customer.R
import it.selvitro.customer.api.RentalContractView
import it.selvitro.customer.api.TripSummary
import it.selvitro.customer.app.Strings
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

/** Pure decision core for the scooter rental-contract UI. */
object RentalContractLogic {
    /**
     * Only scooter trips in confirmed, driver-assigned or completed status show the entry; any
     * other vertical returns false before the status is checked.
     */
    fun showsEntry(trip: TripSummary): Boolean {
        if (trip.vertical != TripSummary.Vertical.SCOOTER) return false
        return trip.status in setOf(
            TripSummary.Status.CONFIRMED,
            TripSummary.Status.DRIVER_ASSIGNED,
            TripSummary.Status.COMPLETED
        )
    }

    /**
     * A null requirements or a null category counts as "none", so in that case no licence is
     * needed.
     */
    fun needsLicence(v: RentalContractView): Boolean =
        (v.requirements?.category ?: "none") != "none"

    fun isSigned(v: RentalContractView): Boolean = v.contractStatus == "signed"

    /**
     * A reject reason wins unless the documents are already verified. For example, rejectReason
     * "blurry" with status "to_verify" gives REUPLOAD, while the same reason with "verified" gives
     * VERIFIED. Any other status, null included, maps to MISSING.
     */
    fun docsState(v: RentalContractView): RentalDocsState = when {
        !v.rejectReason.isNullOrEmpty() && v.documentsStatus != "verified" ->
            RentalDocsState.REUPLOAD
        v.documentsStatus == "verified" -> RentalDocsState.VERIFIED
        v.documentsStatus == "to_verify" -> RentalDocsState.TO_VERIFY
        else -> RentalDocsState.MISSING
    }

    /**
     * A contract is complete once it is signed and the documents are at least uploaded; TO_VERIFY
     * counts, so completion does not wait for verification.
     */
    fun isComplete(v: RentalContractView): Boolean = isSigned(v) && when (docsState(v)) {
        RentalDocsState.TO_VERIFY, RentalDocsState.VERIFIED -> true
        else -> false
    }

    /**
     * A known blocker is returned even when canSign is true; for example, blockers
     * ["documents","not_paid"] give "not_paid". Otherwise the result is null when signing is
     * allowed, or else the first unknown blocker as is, which blockerText maps to null.
     */
    fun signBlocker(v: RentalContractView): String? {
        // Known blockers are reported in this priority order
        listOf("not_paid", "documents", "not_sent", "no_contract")
            .firstOrNull { it in v.blockers }?.let { return it }
        if (v.canSign) return null
        return v.blockers.firstOrNull()
    }

    /**
     * Any kind other than the two licence sides falls back to the identity-document label.
     */
    fun kindLabel(kind: String, s: Strings): String = s.get(
        when (kind) {
            "licence_front" -> R.string.rc_kind_licence_front
            "licence_back" -> R.string.rc_kind_licence_back
            else -> R.string.rc_kind_id_document
        }
    )

    /**
     * An unknown check code yields null rather than a generic text.
     */
    fun checkText(code: String, s: Strings): String? =
        when (code) {
            "under_min_age" -> R.string.rc_check_under_age
            "category_b_for_a1" -> R.string.rc_check_b_for_a1
            "expired" -> R.string.rc_check_expired
            "expires_during_rental" -> R.string.rc_check_expires_during
            "name_mismatch" -> R.string.rc_check_name
            "category_missing" -> R.string.rc_check_category_missing
            else -> null
        }?.let { s.get(it) }

    /**
     * "no_contract" and "not_sent" share one message.
     */
    fun blockerText(blocker: String?, s: Strings): String? = when (blocker) {
        "no_contract", "not_sent" -> s.get(R.string.rc_block_not_sent)
        "documents" -> s.get(R.string.rc_block_documents)
        "not_paid" -> s.get(R.string.rc_block_not_paid)
        else -> null
    }

    fun docsPillText(state: RentalDocsState, s: Strings): String {
        val id = when (state) {
            RentalDocsState.MISSING -> R.string.rc_docs_missing
            RentalDocsState.TO_VERIFY -> R.string.rc_docs_to_verify
            RentalDocsState.VERIFIED -> R.string.rc_docs_verified
            RentalDocsState.REUPLOAD -> R.string.rc_docs_reupload
        }
        return s.get(id)
    }

    fun entryLine(v: RentalContractView, s: Strings): String {
        // A re-upload needs its own prompt, which takes precedence over the generic to-do text.
        if (docsState(v) == RentalDocsState.REUPLOAD) return s.get(R.string.rc_entry_reupload)
        return if (isComplete(v)) s.get(R.string.rc_entry_body_done)
        else s.get(R.string.rc_entry_body_todo)
    }

    /**
     * Parses an ISO offset timestamp, shifts it to Europe/Rome time and formats it as a medium
     * date with a short time for the language tag; any failure returns raw unchanged.
     */
    fun mediumDateTime(raw: String, language: String): String = runCatching {
        OffsetDateTime.parse(raw)
            .atZoneSameInstant(ZoneId.of("Europe/Rome"))
            .format(
                DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
                    .withLocale(Locale.forLanguageTag(language))
            )
    }.getOrDefault(raw)

    /**
     * Tries a plain ISO date first, then a full offset timestamp whose own local date is used
     * without a zone shift; if both fail, raw is returned.
     */
    fun mediumDate(raw: String, language: String): String {
        val fmt = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
            .withLocale(Locale.forLanguageTag(language))
        return runCatching { LocalDate.parse(raw).format(fmt) }
            .recoverCatching { OffsetDateTime.parse(raw).toLocalDate().format(fmt) }
            .getOrDefault(raw)
    }
}
