package it.selvitro.core.model

import kotlinx.serialization.Serializable

/**
 * Riepilogo di un servizio mostrato in chat.
 */
@Serializable
data class ChatRecapService(
    val id: String,
    /** Orario del servizio, se noto. */
    val time: String? = null,
    /** Titolo del servizio. */
    val title: String = "",
    /** Righe di dettaglio mostrate sotto al titolo. */
    val lines: List<String> = emptyList(),
    /** Importo da incassare, se noto. */
    val toCollect: Double? = null,
    /** Riga di testo sull'importo. */
    val moneyLine: String? = null,
    /** Titolo e sottotitolo dell'opzione scelta. */
    val pickLabel: String? = null,
    val pickSub: String? = null,
)
