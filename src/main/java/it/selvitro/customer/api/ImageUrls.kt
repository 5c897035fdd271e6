/*
 * Turns a raw image reference from the API into an absolute HTTP(S) URL string, or null.
 */
package it.selvitro.customer.api

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Resolves an API image path / URL to a final loadable URL, or null when it is
 * blank or not a valid HTTP(S) URL.
 */
public object ImageUrls {
    public fun normalize(raw: String?): String? {
        val t = raw?.trim().orEmpty()
        if (t.isEmpty()) return null
        // Site-relative paths are resolved against the web origin.
        val abs = if (t.startsWith("/")) "https://app-host.example$t" else t
        // For example, "/img/a.jpg" gets the fixed origin as a prefix. Any text OkHttp cannot
        // parse as an http or https URL gives null, and a parsed URL comes back in OkHttp's
        // canonical form.
        return abs.toHttpUrlOrNull()?.toString()
    }
}
