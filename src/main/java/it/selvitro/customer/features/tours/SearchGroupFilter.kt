package it.selvitro.customer.features.tours

/** Live group a filter chip targets. [ALL] shows every group. */
internal enum class SearchGroupFilter { ALL, GUIDED, DRIVER, EXPERIENCES, BOATS, TRANSFER, STAYS, RENTALS, SERVICES }
