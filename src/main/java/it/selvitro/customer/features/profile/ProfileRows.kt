package it.selvitro.customer.features.profile

/**
 * The profile rows whose milestone has been reached by [current], in declaration order.
 */
fun visibleRows(current: ProfileMilestone = ProfileMilestone.CURRENT): List<ProfileRow> =
    ProfileRow.entries.filter { it.milestone <= current }
