/*
 * STAND-IN for Stripe's Android SDK (com.stripe:stripe-android), which no registry here serves.
 * Written from the app's calls (payments/StripePaymentLauncher.kt, StripePaymentPresenter.kt),
 * with only the members they use. Billing is not rebuilt: presenting the sheet runs, in a
 * coroutine on the main thread, what the SDK runs when the buyer confirms (it asks the app's
 * CreateIntentCallback for the PaymentIntent) and then answers unpaid: PaymentSheetResult.Failed,
 * with the app's own error when the intent could not be made. The result always reaches the
 * PaymentSheetResultCallback later on the main thread, never inside present. Only a test can make
 * it answer Completed, through PaymentSheetStandIn.paid.
 */
package com.stripe.android.paymentsheet

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.stripe.android.PaymentConfiguration
import com.stripe.android.model.PaymentMethod
import java.util.concurrent.CancellationException
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * A payment sheet; made by [Builder.build] inside composition and shown by
 * [presentWithIntentConfiguration].
 */
class PaymentSheet internal constructor(
    private val resultCallback: PaymentSheetResultCallback,
    private val createIntentCallback: CreateIntentCallback?,
) {
    /** Runs each presentation on the main thread. */
    private val scope = MainScope()

    /**
     * Shows the sheet for [intentConfiguration]. Returns at once; the result comes through the
     * sheet's [PaymentSheetResultCallback].
     */
    fun presentWithIntentConfiguration(
        intentConfiguration: IntentConfiguration,
        configuration: Configuration,
    ) {
        scope.launch { resultCallback.onPaymentSheetResult(confirm(intentConfiguration)) }
    }

    /** The buyer's confirmation, as far as it goes without billing. */
    private suspend fun confirm(intentConfiguration: IntentConfiguration): PaymentSheetResult {
        if (PaymentConfiguration.publishableKey == null) {
            return PaymentSheetResult.Failed(IllegalStateException("PaymentConfiguration.init was not called"))
        }
        val callback = createIntentCallback
            ?: return PaymentSheetResult.Failed(IllegalStateException("no CreateIntentCallback was set"))
        val paymentMethod = PaymentMethod(type = intentConfiguration.paymentMethodTypes.firstOrNull())
        val created = try {
            callback.onCreateIntent(paymentMethod, shouldSavePaymentMethod = false)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            return PaymentSheetResult.Failed(error)
        }
        return when (created) {
            is CreateIntentResult.Failure -> PaymentSheetResult.Failed(created.cause)
            is CreateIntentResult.Success -> if (PaymentSheetStandIn.paid) {
                PaymentSheetResult.Completed
            } else {
                PaymentSheetResult.Failed(IllegalStateException(UNPAID))
            }
        }
    }

    /** Collects the sheet's callbacks; [build] makes the sheet. */
    class Builder(private val resultCallback: PaymentSheetResultCallback) {
        private var createIntentCallback: CreateIntentCallback? = null

        fun createIntentCallback(callback: CreateIntentCallback): Builder = apply {
            createIntentCallback = callback
        }

        /** The same sheet across recompositions while both callbacks stay the same. */
        @Composable
        fun build(): PaymentSheet {
            val intentCallback = createIntentCallback
            return remember(resultCallback, intentCallback) { PaymentSheet(resultCallback, intentCallback) }
        }
    }

    /** What is to be paid, and with which payment method types. */
    data class IntentConfiguration(
        val mode: Mode,
        val paymentMethodTypes: List<String>,
    ) {
        sealed interface Mode {
            /** A payment of [amount] minor units of [currency]. */
            data class Payment(
                val amount: Long,
                val currency: String,
                val captureMethod: CaptureMethod,
            ) : Mode
        }

        enum class CaptureMethod { Automatic, Manual }
    }

    /** How the sheet looks and which options it offers. */
    data class Configuration(
        val merchantDisplayName: String,
        val customer: CustomerConfiguration?,
        val googlePay: GooglePayConfiguration?,
        val allowsDelayedPaymentMethods: Boolean,
        val link: LinkConfiguration?,
    ) {
        class Builder(private val merchantDisplayName: String) {
            private var customer: CustomerConfiguration? = null
            private var googlePay: GooglePayConfiguration? = null
            private var allowsDelayedPaymentMethods = false
            private var link: LinkConfiguration? = null

            fun customer(customer: CustomerConfiguration): Builder = apply { this.customer = customer }

            fun googlePay(googlePay: GooglePayConfiguration): Builder = apply { this.googlePay = googlePay }

            fun allowsDelayedPaymentMethods(allows: Boolean): Builder = apply {
                allowsDelayedPaymentMethods = allows
            }

            fun link(link: LinkConfiguration): Builder = apply { this.link = link }

            fun build(): Configuration =
                Configuration(merchantDisplayName, customer, googlePay, allowsDelayedPaymentMethods, link)
        }
    }

    /** The backend's customer and the session secret that opens it to the sheet. */
    data class CustomerConfiguration(val id: String, val clientSecret: String) {
        companion object {
            fun createWithCustomerSession(id: String, clientSecret: String): CustomerConfiguration =
                CustomerConfiguration(id, clientSecret)
        }
    }

    /** Google Pay in [environment] for a merchant of [countryCode], paying in [currencyCode]. */
    data class GooglePayConfiguration(
        val environment: Environment,
        val countryCode: String,
        val currencyCode: String,
    ) {
        enum class Environment { Production }
    }

    /** Whether the sheet offers Link. */
    data class LinkConfiguration(val display: Display) {
        enum class Display { Never }
    }

    private companion object {
        /** The stand-in's unpaid answer, shown to the buyer as the failure's message. */
        const val UNPAID = "Stripe stand-in: no billing in this build, nothing was charged"
    }
}
