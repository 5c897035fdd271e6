/*
 * Lists the profile screen's rows, each tied to a milestone, a group and a locale-independent tag.
 * `visibleRows` filters these entries by milestone while keeping declaration order, so where an
 * entry sits in this list sets where it shows within its group.
 */
package it.selvitro.customer.features.profile

/**
 * Every row the profile screen can raise, with the milestone that makes it available.
 *
 * The order here is the render order within each group. A row is shown once its milestone
 * has been reached — see [it.selvitro.customer.features.profile.visibleRows].
 */
enum class ProfileRow(
    val milestone: ProfileMilestone,
    val group: Group,
    // Stable tag for each row, independent of the locale.
    val tag: String,
) {
    // Account.
    COMPANIONS(ProfileMilestone.M2C, Group.ACCOUNT, "companions"),
    /**
     * Rows are ordered within the group by position here, not by milestone: PAYMENT_METHODS (M6)
     * renders before NOTIFICATIONS (M3) once both are reached.
     */
    PAYMENT_METHODS(ProfileMilestone.M6, Group.ACCOUNT, "paymentMethods"),
    NOTIFICATIONS(ProfileMilestone.M3, Group.ACCOUNT, "notifications"),
    LANGUAGE(ProfileMilestone.M2A, Group.ACCOUNT, "language"),
    RECEIPTS(ProfileMilestone.M2B, Group.ACCOUNT, "receipts"),

    // Business.
    BUSINESS_MODE(ProfileMilestone.M7, Group.BUSINESS, "businessMode"),
    /**
     * Both business rows share M7, so they only ever appear together.
     */
    JOIN_INVITE(ProfileMilestone.M7, Group.BUSINESS, "joinInvite"),

    // Support.
    HELP(ProfileMilestone.M2A, Group.SUPPORT, "help"),
    PRIVACY(ProfileMilestone.M2A, Group.SUPPORT, "privacy"),
    ;

    /** The three groups, in render order. */
    enum class Group { ACCOUNT, BUSINESS, SUPPORT }
}
