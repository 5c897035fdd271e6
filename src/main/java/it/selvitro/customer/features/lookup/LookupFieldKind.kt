package it.selvitro.customer.features.lookup

/** Which lookup field a typed value belongs to. */
enum class LookupFieldKind { Reference, Contact }
