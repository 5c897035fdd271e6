/*
 * Converts between locale tags and the four shipped language codes, in both directions. resolve
 * picks the shown language from the per-app tags and falls back to the system tags only when the
 * per-app list is empty. tagsFor builds the list to store for a picker choice, via tagFor, so
 * English is stored as en-GB and codeOf reads it back as en.
 */
package it.selvitro.customer.app

/**
 * The app's supported languages and how per-app locale tags map onto them.
 *
 * The UI shows [nativeName] (endonyms — each language is always named in itself, regardless of the
 * current UI language).
 */
object AppLanguage {
  /** The fallback language. */
  const val BASE = "en"

  /** The supported language codes. */
  val supported = listOf("en", "it", "de", "fr")

  /**
   * The BCP-47 tag passed to the per-app-locale API for a supported [code]. English uses the
   * regional `en-GB`; the rest are plain.
   */
  fun tagFor(code: String): String = if (code == "en") "en-GB" else code

  /**
   * Maps a BCP-47 [tag] to a supported language code, or null if it's a language we don't ship.
   */
  fun codeOf(tag: String): String? {
    // Keeps only the primary subtag, lowercased, and accepts both separators: "de-CH" and "EN_gb"
    // give "de" and "en".
    val language = tag.substringBefore('-').substringBefore('_').lowercase()
    // An unshipped language such as "pt" gives null, which lets resolve skip that tag and try the
    // next one.
    return language.takeIf { it in supported }
  }

  /**
   * Resolves the displayed language code: from [appLocaleTags] when any per-app locale is set,
   * otherwise from [systemTags]. Unsupported locales are skipped; [BASE] when none is supported.
   */
  fun resolve(appLocaleTags: List<String>, systemTags: List<String>): String =
    if (appLocaleTags.isNotEmpty()) {
      // ["pt-BR", "it-IT"] gives "it". A non-empty list with no shipped language gives BASE and
      // never looks at the system tags.
      appLocaleTags.firstNotNullOfOrNull(::codeOf) ?: BASE
    } else {
      // Reached only with no per-app override. The first system tag we ship wins, else BASE.
      systemTags.firstNotNullOfOrNull(::codeOf) ?: BASE
    }

  /** True when no per-app locale is set, so the language follows the system. */
  fun followsSystem(appLocaleTags: List<String>): Boolean = appLocaleTags.isEmpty()

  /**
   * The per-app locale list to set for a picker [choice]. Null (Automatic) clears the per-app
   * override (empty list); an explicit language becomes ONE tag, with unsupported codes falling
   * back to [BASE].
   */
  fun tagsFor(choice: String?): List<String> =
    if (choice == null) emptyList() else listOf(tagFor(choice.takeIf { it in supported } ?: BASE))

  /** The native-script name of a code for the language picker (not localized itself). */
  fun nativeName(code: String): String =
    when (code) {
      "it" -> "Italiano"
      "fr" -> "Fran\u00e7ais"
      "de" -> "Deutsch"
      else -> "English"
    }
}
