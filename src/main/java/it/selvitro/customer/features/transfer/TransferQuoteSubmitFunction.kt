/*
 * A bound no-argument callable that forwards each invoke to submit() on its receiver.
 */
package it.selvitro.customer.features.transfer

import kotlin.jvm.internal.FunctionReferenceImpl

internal class TransferQuoteSubmitFunction(
    receiver: Any,
) : FunctionReferenceImpl(
    0,
    receiver,
    TransferQuoteViewModel::class.java,
    "submit",
    "submit()V",
    0,
), () -> Any? {
    /**
     * Throws ClassCastException when the receiver is not a TransferQuoteViewModel.
     */
    override fun invoke() {
        (getBoundReceiver() as TransferQuoteViewModel).submit()
    }
}
