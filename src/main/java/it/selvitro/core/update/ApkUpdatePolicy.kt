/*
 * Pure checks used by the self-updater: isAllowedApkUrl gates the download URL before anything is
 * enqueued, sha256Hex and sha256Accepted compare file bytes with an optional expected digest, and
 * sameSigners compares the certificate digest sets that the installer computes. Results depend
 * only on the arguments and the file contents.
 */
package it.selvitro.core.update

import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.net.URI
import java.security.MessageDigest
import java.util.Locale

/**
 * Deterministic validation used by the self-updater. The updater accepts only public storage
 * URLs under the allowed host and path, an optional SHA-256 attestation, and APKs with the same
 * package/signing certificate as the installed application.
 */
object ApkUpdatePolicy {
    const val ALLOWED_HOST = "updates.example"
    const val ALLOWED_PATH_PREFIX = "/storage/v1/object/public/android-apps/"
    const val ALLOWED_PREFIX = "https://$ALLOWED_HOST$ALLOWED_PATH_PREFIX"

    fun isAllowedApkUrl(url: String?): Boolean {
        // The string prefix check comes first; the parsed URI is then checked component by
        // component, independently of the raw text.
        if (url.isNullOrBlank() || !url.startsWith(ALLOWED_PREFIX)) return false
        val parsed = runCatching { URI(url) }.getOrNull() ?: return false
        if (parsed.scheme != "https" ||
            parsed.host?.lowercase(Locale.ROOT) != ALLOWED_HOST ||
            parsed.rawUserInfo != null ||
            parsed.port != -1 ||
            parsed.rawFragment != null) return false

        val path = parsed.rawPath ?: return false
        // Raw-path checks reject encoded characters, backslashes and dot-dot segments. For
        // example, remainder app.apk passes, while a/b.apk fails on the slash test below.
        if (path.contains("..") || path.contains('%') || path.contains('\\')) return false
        if (!path.startsWith(ALLOWED_PATH_PREFIX)) return false
        val fileName = path.removePrefix(ALLOWED_PATH_PREFIX)
        return fileName.isNotEmpty() && '/' !in fileName
    }

    fun normalizedSha256(expected: String?): String? {
        val digest = expected?.trim()?.lowercase(Locale.ROOT)
        // Padded or uppercase input is trimmed and lowercased. A null value, a length other than
        // 64, or any character outside 0-9 and a-f returns null.
        if (digest?.length != 64 || digest.any { it !in '0'..'9' && it !in 'a'..'f' }) return null
        return digest
    }

    /** An absent digest is accepted; present malformed or mismatched values are not. */
    fun sha256Accepted(expected: String?, actualHex: String): Boolean {
        if (expected.isNullOrBlank()) return true
        val normalized = normalizedSha256(expected) ?: return false
        // The actual hex is lowercased to match the normalized form. isEqual compares the full
        // arrays rather than stopping at the first differing byte.
        return MessageDigest.isEqual(
            normalized.toByteArray(Charsets.UTF_8),
            actualHex.lowercase(Locale.ROOT).toByteArray(Charsets.UTF_8),
        )
    }

    fun sha256Hex(input: InputStream): String {
        val digest = MessageDigest.getInstance("SHA-256")
        // The file is hashed in 64 KiB chunks rather than loaded whole; read returns -1 at end of
        // stream. This overload does not close the stream, while the File overload closes it with
        // use.
        val buffer = ByteArray(64 * 1024)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            digest.update(buffer, 0, read)
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    fun sha256Hex(file: File): String = FileInputStream(file).use(::sha256Hex)

    /**
     * A non-empty archive signer set must equal the installed application's signer set.
     * Empty or missing signers are not treated as equivalent.
     */
    fun sameSigners(installed: Set<String>?, archive: Set<String>?): Boolean =
        !installed.isNullOrEmpty() && !archive.isNullOrEmpty() && installed == archive
}
