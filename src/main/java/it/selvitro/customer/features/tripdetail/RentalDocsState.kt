package it.selvitro.customer.features.tripdetail

/** Document review state shown in the rental-contract UI. */
enum class RentalDocsState { MISSING, TO_VERIFY, VERIFIED, REUPLOAD }
