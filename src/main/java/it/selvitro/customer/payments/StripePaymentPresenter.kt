/*
 * Presents Stripe's PaymentSheet for one payment at a time and turns its callback flow into a
 * single suspending result. A host attaches a sheet built with createIntent and onResult. pay then
 * stores a fresh deferred and the caller's secret source, and presents the sheet. It suspends
 * until onResult maps the sheet's result, completes the deferred and clears both fields. The
 * companion object builds the intent, sheet and Google Pay configurations.
 */
package it.selvitro.customer.payments

import android.content.Context
import com.stripe.android.PaymentConfiguration
import com.stripe.android.paymentsheet.CreateIntentCallback
import com.stripe.android.paymentsheet.CreateIntentResult
import com.stripe.android.paymentsheet.PaymentSheet
import com.stripe.android.paymentsheet.PaymentSheetResult
import com.stripe.android.paymentsheet.PaymentSheetResultCallback
import it.selvitro.customer.api.PaymentSetup
import it.selvitro.customer.api.PaymentsConfig
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The Stripe `PaymentSheet` turned into a [PaymentPresenting], reporting back a [PaymentOutcome].
 *
 * `PaymentSheet` is callback-driven (`CreateIntentCallback` + `resultCallback`) while [pay] is a
 * suspend function. The two are bridged with a [CompletableDeferred], filled from [onResult] and
 * awaited by [pay] after `presentWithIntentConfiguration`.
 *
 * - [createIntent] answers with the `client_secret` supplied to [pay].
 * - A failed payment is mapped to [PaymentOutcome.Failed] instead of being thrown.
 */
class StripePaymentPresenter(context: Context) : PaymentPresenting {

    /** Held as the application context, so no Activity is kept. */
    private val appContext = context.applicationContext

    /** Set through [attach]; null while no sheet is attached. */
    private var sheet: PaymentSheet? = null

    /** Completed by [onResult]; a fresh one per [pay]. */
    private var pending: CompletableDeferred<PaymentOutcome>? = null

    /** The `client_secret` source handed to [pay]. Read by [createIntent]. */
    private var clientSecret: (suspend () -> String)? = null

    /**
     * Registers [current] and returns its teardown, which clears it if it is still the attached
     * sheet.
     */
    internal fun attach(current: PaymentSheet): () -> Unit {
        // The identity check in the returned teardown keeps a stale teardown from clearing a newer
        // sheet. For example, after attach(a) then attach(b), running a's teardown still leaves b
        // attached.
        this.sheet = current
        return { if (this.sheet === current) this.sheet = null }
    }

    /**
     * Invoked when Stripe needs the PaymentIntent for the payment this sheet was configured with.
     * Returns the `client_secret` from [pay], or a failure when no payment is open.
     */
    internal val createIntent = CreateIntentCallback { _, _ ->
        val secret = clientSecret ?: return@CreateIntentCallback CreateIntentResult.Failure(
            IllegalStateException("nessun pagamento aperto"),
        )
        // secret() may suspend. Any ordinary exception it throws becomes a Failure that the sheet
        // reports, instead of escaping the callback.
        try {
            CreateIntentResult.Success(secret())
        } catch (error: CancellationException) {
            // Cancellation is rethrown rather than wrapped, so the coroutine running this callback
            // still ends as cancelled.
            throw error
        } catch (error: Exception) {
            CreateIntentResult.Failure(error)
        }
    }

    internal val onResult = PaymentSheetResultCallback { result ->
        val outcome = when (result) {
            is PaymentSheetResult.Completed -> PaymentOutcome.Completed
            is PaymentSheetResult.Canceled -> PaymentOutcome.Canceled
            is PaymentSheetResult.Failed -> PaymentOutcome.Failed(
                message = result.error.localizedMessage?.takeIf { it.isNotBlank() },
            )
        }
        // Completing the deferred resumes the pay call waiting on it. Clearing pending and the
        // secret afterwards lets the next pay pass its already-open check.
        pending?.complete(outcome)
        pending = null
        clientSecret = null
    }

    /**
     * Runs on the main dispatcher without redispatching when already there, so presenting the
     * sheet and pay's reads and writes of the shared fields happen on the main thread.
     */
    override suspend fun pay(
        setup: PaymentSetup,
        config: PaymentsConfig,
        clientSecret: suspend () -> String,
    ): PaymentOutcome = withContext(Dispatchers.Main.immediate) {
        // Copied to a local so the null check below smart-casts, and a later teardown does not
        // change the sheet used by this call.
        val sheet = this@StripePaymentPresenter.sheet
        // Not live, no sheet attached, or a payment already open.
        if (!config.isLive || sheet == null || pending != null) {
            return@withContext PaymentOutcome.Failed(message = null)
        }

        // The SDK reads the publishable key from here.
        PaymentConfiguration.init(appContext, config.publishableKey)

        // Both fields are set before presenting, because createIntent reads the secret while the
        // sheet is showing and onResult completes this deferred.
        val outcome = CompletableDeferred<PaymentOutcome>()
        pending = outcome
        this@StripePaymentPresenter.clientSecret = clientSecret

        try {
            sheet.presentWithIntentConfiguration(
                intentConfiguration = intentConfiguration(setup),
                configuration = configuration(setup, config),
            )
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Clearing here, as onResult would, keeps a later pay from being rejected as already
            // open.
            pending = null
            this@StripePaymentPresenter.clientSecret = null
            return@withContext PaymentOutcome.Failed(message = null)
        }

        // Suspends until onResult completes the deferred with Completed, Canceled or Failed.
        outcome.await()
    }

    internal companion object {
        /**
         * Builds a card-only payment intent. For example, amountCents 1250 with currency "eur"
         * becomes 1250 in "EUR". Only the exact string "manual" selects manual capture; anything
         * else, including "Manual" or an empty value, gives automatic capture.
         */
        fun intentConfiguration(setup: PaymentSetup): PaymentSheet.IntentConfiguration =
            PaymentSheet.IntentConfiguration(
                mode = PaymentSheet.IntentConfiguration.Mode.Payment(
                    amount = setup.amountCents,
                    currency = setup.currency.uppercase(),
                    captureMethod = when (setup.captureMethod) {
                        "manual" -> PaymentSheet.IntentConfiguration.CaptureMethod.Manual
                        else -> PaymentSheet.IntentConfiguration.CaptureMethod.Automatic
                    },
                ),
                paymentMethodTypes = listOf("card"),
            )

        /**
         * Ties the sheet to the backend's customer session, adds Google Pay and turns off delayed
         * payment methods.
         */
        fun configuration(
            setup: PaymentSetup,
            config: PaymentsConfig,
        ): PaymentSheet.Configuration =
            PaymentSheet.Configuration.Builder(merchantDisplayName = config.merchantDisplayName)
                // Customer session from the backend-issued secret.
                .customer(
                    PaymentSheet.CustomerConfiguration.createWithCustomerSession(
                        id = setup.customerId,
                        clientSecret = setup.customerSessionClientSecret,
                    ),
                )
                .googlePay(googlePay(setup, config))
                .allowsDelayedPaymentMethods(false)
                // Link is never offered.
                .link(PaymentSheet.LinkConfiguration(display = PaymentSheet.LinkConfiguration.Display.Never))
                .build()

        /**
         * Always uses Google Pay's production environment, and uppercases the currency as
         * intentConfiguration does, so the two agree.
         */
        fun googlePay(
            setup: PaymentSetup,
            config: PaymentsConfig,
        ): PaymentSheet.GooglePayConfiguration =
            PaymentSheet.GooglePayConfiguration(
                environment = PaymentSheet.GooglePayConfiguration.Environment.Production,
                countryCode = config.merchantCountryCode,
                currencyCode = setup.currency.uppercase(),
            )
    }
}
