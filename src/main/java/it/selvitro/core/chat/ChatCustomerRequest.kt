/*
 * Two fixed kinds of customer request, where each pill is its prefix without the leading emoji.
 */
package it.selvitro.core.chat

/**
 * Richiesta del cliente: `prefix` è il testo con emoji, `pill` l'etichetta breve.
 */
enum class ChatCustomerRequest(val prefix: String, val pill: String) {
  Change("📝 Richiesta di modifica", "Richiesta di modifica"),
  Cancel("❌ Richiesta di cancellazione", "Richiesta di cancellazione"),
}
