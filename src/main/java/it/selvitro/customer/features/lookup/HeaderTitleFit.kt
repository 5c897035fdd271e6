package it.selvitro.customer.features.lookup

/**
 * Decide at QUANTIZED font scales whether a one-line header title fits, instead of shrinking it to an
 * arbitrary pixel size.
 *
 * We ask "does it fit at scale s?" at 100% and then only a few steps down (95/90/85/80%), in order.
 */
internal object HeaderTitleFit {
    /** Quantized steps, full size first. */
    private val scales = listOf(1f, .95f, .90f, .85f, .80f)

    /**
     * The first scale at which the title, measuring `widthAt(scale)` px, fits into `available` px.
     * null = it does not fit even at the smallest step.
     */
    fun scale(available: Int, widthAt: (Float) -> Int): Float? =
        scales.firstOrNull { widthAt(it) <= available }
}
