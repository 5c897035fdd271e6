/*
 * Models each deep-link target as a sealed family of data classes, each holding the identifiers it
 * carries plus a fixed key. Because the interface is sealed, a when over DeepLink can be
 * exhaustive.
 */
package it.selvitro.customer.app

/**
 * A deep link the app can open. `key` names the kind of link; `needsAccount` is true only
 * for the trip documents.
 */
sealed interface DeepLink {
    val key: String
    /**
     * Worked out from the runtime type on each read and never overridden, so any new kind that
     * needs an account must be added to this check.
     */
    val needsAccount: Boolean get() = this is TripDocuments

    data class LastMinute(val requestId: String) : DeepLink {
        /**
         * Declared in the class body, so key is left out of equals, hashCode, copy and toString.
         */
        override val key = "lastMinute"
    }
    data class Balance(val requestId: String) : DeepLink {
        override val key = "balance"
    }
    data class TripDocuments(val ref: String) : DeepLink {
        override val key = "tripDocuments"
    }
    data class Tracking(val bookingId: String, val token: String) : DeepLink {
        override val key = "tracking"
    }
    data class Review(val token: String) : DeepLink {
        override val key = "review"
    }
    /**
     * Only groupId is required; each other field may be null independently.
     */
    data class GroupOffer(val groupId: String, val offerId: String?, val operatorId: String?, val priceToken: Double?) : DeepLink {
        override val key = "groupOffer"
    }
    data class Pay(val requestId: String) : DeepLink {
        override val key = "pay"
    }
    data class GroupOrder(val groupId: String) : DeepLink {
        override val key = "groupOrder"
    }
    /**
     * Unlike GroupOffer, offerId is required here.
     */
    data class DispatchPay(val jobId: String, val offerId: String, val priceToken: Double?) : DeepLink {
        override val key = "dispatchPay"
    }

    data class ShortReview(val code: String) : DeepLink {
        override val key = "shortReview"
    }
    data class ShortLink(val code: String) : DeepLink {
        override val key = "shortLink"
    }
    data class OperatorPage(val slug: String) : DeepLink {
        override val key = "operatorPage"
    }
    data class ListedBook(val query: String) : DeepLink {
        override val key = "listedBook"
    }
    data class Site(val url: String) : DeepLink {
        override val key = "site"
    }
}
