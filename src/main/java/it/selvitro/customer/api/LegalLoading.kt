package it.selvitro.customer.api

interface LegalLoading { suspend fun legalDocument(doc: String): LegalDocument }
