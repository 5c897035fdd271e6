/*
 * Gives the form one place to read its colours by role, each aliased to a design-system token so
 * palette changes reach the form unchanged.
 */
package it.selvitro.customer.features.form

import androidx.compose.ui.graphics.Color
import it.selvitro.core.design.BkColor
import it.selvitro.customer.design.BkCustomer
import it.selvitro.customer.design.WhatsAppGreen

/**
 * Shared palette for the form. Delegates to [BkColor] and [BkCustomer.Colors].
 */
object FormColors {
    val navy = BkColor.ink
    val royal = BkColor.azure2
    val page = BkColor.screen2
    val card = BkColor.card
    val line = BkColor.line
    val grey = BkColor.muted
    val faint = BkColor.line2
    val ok = BkCustomer.Colors.okInk
    val amberInk = BkCustomer.Colors.amberText
    val amberBg = BkColor.amberBg
    /**
     * Unlike the others, this one is derived rather than aliased: the amber token copied with
     * alpha 0.4f.
     */
    val amberLine = BkColor.amber.copy(alpha = 0.4f)
    val danger = BkCustomer.Colors.dangerInk
    val whatsApp = WhatsAppGreen
}
