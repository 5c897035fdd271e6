/*
 * Models a trip's full detail for kotlinx.serialization: one required summary plus optional
 * sections for operator, chat, people, payment, policy, vouchers, transfer, tour, boat and line
 * items. Every nested class only holds data, and all its fields are nullable with null defaults,
 * so a missing section or key decodes as null instead of failing. The line-item lists and the boat
 * photo URL go through custom serializers.
 */
package it.selvitro.customer.api

import kotlinx.serialization.Serializable

/**
 * Only summary has no default, so input without it fails to decode. When their keys are missing,
 * addons and details fall back to empty lists, and both are read through LossyRigheCorsa rather
 * than the generated list serializer.
 */
@Serializable
data class TripDetail(
    val summary: TripSummary,
    val operator: TripOperator? = null,
    val chat: Chat? = null,
    val people: People? = null,
    val payment: Payment? = null,
    val policy: Policy? = null,
    val voucher: VoucherState? = null,
    val transfer: Transfer? = null,
    val tour: Tour? = null,
    val boat: Boat? = null,
    @Serializable(with = LossyRigheCorsa::class) val addons: List<RigaCorsa> = emptyList(),
    @Serializable(with = LossyRigheCorsa::class) val details: List<RigaCorsa> = emptyList(),
) {

    @Serializable
    data class TripOperator(
        val legalName: String? = null,
        val societyId: String? = null,
        val adminMail: String? = null,
        val line: String? = null,
        val phone: String? = null,
        val whatsApp: String? = null,
        val email: String? = null,
    )

    @Serializable
    data class Chat(
        val helper: Crew? = null,
    )

    @Serializable
    data class Crew(
        val name: String? = null,
        val lastName: String? = null,
        val photo: String? = null,
        val role: String? = null,
    )

    /**
     * These are independent nullable fields, and nothing here ties maxPerson or primaryBuyerIndex
     * to the sizes of regular or children.
     */
    @Serializable
    data class People(
        val regular: List<PersonDto>? = null,
        val children: List<ChildDto>? = null,
        val maxPerson: Int? = null,
        val primaryBuyerIndex: Int? = null,
    )

    @Serializable
    data class PersonDto(
        val name: String? = null,
        val lastName: String? = null,
        val fiscalCode: String? = null,
    )

    @Serializable
    data class ChildDto(
        val name: String? = null,
    )

    @Serializable
    data class Payment(
        val totalPerson: Double? = null,
        val totalDiscount: Double? = null,
        val totalAddons: Double? = null,
        val totalTransfer: Double? = null,
        val totalPrice: Double? = null,
    )

    @Serializable
    data class Policy(
        val canCancel: Boolean? = null,
        val cost: Double? = null,
        val isAutoReturn: Boolean? = null,
    )

    /**
     * Both TripDetail.voucher and Transfer.state use this class, so changing its fields changes
     * how both sections decode.
     */
    @Serializable data class VoucherState(val codes: List<String>? = null)

    @Serializable
    data class Transfer(
        val pickupLocation: String? = null,
        val pickupTime: String? = null,
        val dropoffLocation: String? = null,
        val dropoffTime: String? = null,
        val state: VoucherState? = null,
        val totalPeople: Int? = null,
        val totalBaby: Int? = null,
    )

    @Serializable
    data class Tour(
        val pickupLocation: String? = null,
        val pickupTime: String? = null,
        val dropoffLocation: String? = null,
        val dropoffTime: String? = null,
    )

    /**
     * boatPhotoUrl is decoded through TolerantUrlSerializer, not the plain String serializer.
     */
    @Serializable
    data class Boat(
        val departurePort: String? = null,
        val operatorName: String? = null,
        val arriveBy: String? = null,
        val skipperName: String? = null,
        val boatName: String? = null,
        @Serializable(with = TolerantUrlSerializer::class) val boatPhotoUrl: String? = null,
        val skipper: Crew? = null,
        val shared: Boolean? = null,
        val departurePlace: DeparturePlace? = null,
    ) {
        /**
         * Keys match property names exactly as written, so this class expects WhatsApp with a
         * capital W, while TripOperator uses whatsApp.
         */
        @Serializable
        data class DeparturePlace(
            val coordinator: String? = null,
            val phone: String? = null,
            val WhatsApp: String? = null,
            val mail: String? = null,
            val coordinatorPhoto: String? = null,
            val description: String? = null,
        )
    }
}
