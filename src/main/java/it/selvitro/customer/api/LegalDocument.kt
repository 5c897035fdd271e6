/*
 * Models a serializable legal document as locale-tagged metadata plus ordered sections of text
 * blocks with optional links, and maps each block's free-form kind onto a fixed rendering style.
 */
package it.selvitro.customer.api

import kotlinx.serialization.Serializable

@Serializable
data class LegalDocument(
    val doc: String,
    val locale: String = "en",
    val title: String,
    val updated: String = "",
    val version: String? = null,
    val intro: String? = null,
    val sections: List<Section> = emptyList(),
) {
    @Serializable
    data class Section(
        val id: String,
        val title: String,
        val blocks: List<Block> = emptyList(),
    )

    @Serializable
    data class Block(
        /** "subheading" or "bullet"; any other value renders as a paragraph. */
        val kind: String,
        val text: String,
        val links: List<Link> = emptyList(),
    ) {
        /**
         * Computed on every read with no backing field, so it is not serialized; the match is
         * exact, so "bullet" gives BULLET while "Bullet" or "" fall back to PARAGRAPH.
         */
        val style: BlockStyle
            get() = when (kind) {
                "subheading" -> BlockStyle.SUBHEADING
                "bullet" -> BlockStyle.BULLET
                else -> BlockStyle.PARAGRAPH
            }
    }

    @Serializable
    data class Link(val text: String, val href: String)

    /** Visual style a block should render with (mirrors the block `kind`). */
    enum class BlockStyle { PARAGRAPH, SUBHEADING, BULLET }
}
