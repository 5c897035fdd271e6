/*
 * Builds the "request offers on WhatsApp" hand-off: a short code that ties the WhatsApp message
 * to the recorded click, the message itself (the server's template when the comparison carries
 * one, else the app's own text) with the code at its end, and the JSON body of the tracked click.
 */
package it.selvitro.customer.features.transfer

import it.selvitro.customer.api.TransferOperators
import java.security.SecureRandom
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** The WhatsApp offers request: its code, its message and its click record. */
object TenderWhatsAppLink {
    /** Letters and digits that cannot be mistaken for one another (no 0/O, 1/I/L). */
    private const val ALPHABET = "ABCDEFGHJKMNPQRSTUVWXYZ23456789"
    private const val LENGTH = 6
    private val random = SecureRandom()

    /** A fresh code, e.g. "K7QX3M". */
    fun newCode(): String = buildString {
        repeat(LENGTH) { append(ALPHABET[random.nextInt(ALPHABET.length)]) }
    }

    /**
     * The message to send: the template's text when it has any, else [fallback], followed by the
     * code, so the team can match the chat to the click.
     */
    fun message(template: TransferOperators.TenderWhatsApp?, code: String, fallback: String): String {
        val text = template?.text?.trim()?.takeIf { it.isNotEmpty() } ?: fallback.trim()
        return "$text\n\n#$code"
    }

    /** The tracked click: what was clicked, its code and this installation. */
    fun clickBody(code: String, installationId: String): JsonObject = buildJsonObject {
        put("kind", "tender_whatsapp")
        put("code", code)
        put("installationId", installationId)
        put("platform", "android")
    }
}
