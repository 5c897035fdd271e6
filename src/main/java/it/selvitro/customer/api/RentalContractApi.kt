package it.selvitro.customer.api

/** Rental contract, signing and document upload. */
interface RentalContractApi {
    /** The signable rental contract for the given reservation. */
    suspend fun rentalContract(ref: String): RentalContractView

    /** The contract document. */
    suspend fun rentalContractPdf(ref: String): String

    /** The handover report of the given [kind]. */
    suspend fun rentalHandoverReport(ref: String, kind: String): String

    /** Submit the e-signature. [contractHash] is the hash of the contract
     *  the signer viewed; [signaturePngBase64] carries the drawing PNG. */
    suspend fun signRentalContract(
        ref: String,
        version: String,
        contractHash: String,
        signaturePngBase64: String,
        acceptedAt: String,
    ): RentalContractView

    /** Submit the renter's licence details. */
    suspend fun submitRentalLicence(ref: String, input: RentalLicenceInput): RentalContractView

    /** One base64-JPEG document upload. [kind] is the document type,
     *  [jpegBase64] the JPEG bytes base64-encoded. */
    suspend fun uploadRentalDocument(ref: String, kind: String, jpegBase64: String)

}
