package it.selvitro.customer.features.transfer

/** Which side of the transfer a pick refers to. */
enum class TransferSide { FROM, TO }
