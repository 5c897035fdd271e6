/*
 * Each user's trips payload is kept on disk with the time it was saved. It is read back as a pair,
 * or as null when anything fails. Saves write a temporary file first and then move it over the
 * real one. Every I/O step runs inside runCatching, so no caller ever sees an exception.
 */
package it.selvitro.customer.features.trips

import it.selvitro.customer.api.InstantSerializer
import it.selvitro.customer.api.TripsPayload
import it.selvitro.customer.api.customerJson
import it.selvitro.customer.app.TripsCacheStore
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * The last-known-good trips store ([TripsCacheStore]) persisted as plain files under [root]
 * (a per-user, atomically-written serialized payload plus its save time).
 * Each payload file is `<userId>/trips-<locale>.json` — per-user so different users on
 * this device don't see each other's trips; removed through [wipe].
 * Any I/O or parse error degrades to "no cache" (the nullable contract in the interface).
 * Ids that are empty, contain a path separator or start with a dot are refused, never
 * interpolated into a path.
 */
internal class FileTripsCache(private val root: File) : TripsCacheStore {
    /**
     * Returns null for an unsafe id, which makes load return null and makes save and wipe do
     * nothing; for example "../x" fails the separator check and ".x" fails the dot check.
     */
    private fun folder(userId: String): File? =
        if (userId.isEmpty() || '/' in userId || '\\' in userId || userId.startsWith('.')) null
        else File(root, userId)

    /** The cache file, or null if *userId* is not a safe single path segment. */
    private fun file(userId: String, locale: String): File? =
        folder(userId)?.let { File(it, "trips-$locale.json") }

    /**
     * A missing file, unreadable text or JSON that does not match Envelope all throw inside
     * runCatching and come back as null, the same as having no cache.
     */
    override fun load(userId: String, locale: String): Pair<TripsPayload, Instant>? {
        val f = file(userId, locale) ?: return null
        return runCatching {
            val env = customerJson.decodeFromString(Envelope.serializer(), f.readText())
            env.payload to env.savedAt
        }.getOrNull()
    }

    /**
     * Failures are swallowed, so a save that cannot be written, or a move the file system refuses
     * to make atomic, just leaves the previous file in place.
     */
    override fun save(payload: TripsPayload, userId: String, locale: String, at: Instant) {
        val dir = folder(userId) ?: return
        val f = file(userId, locale) ?: return
        runCatching {
            dir.mkdirs()
            // Write-then-atomic-rename: a crash mid-write can't leave a torn cache file.
            val tmp = File(dir, f.name + ".tmp")
            tmp.writeText(customerJson.encodeToString(Envelope.serializer(), Envelope(at, payload)))
            Files.move(
                tmp.toPath(), f.toPath(),
                StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE,
            )
        }
    }

    /** Removes every locale cache of [userId]. */
    override fun wipe(userId: String) {
        val dir = folder(userId) ?: return
        runCatching { dir.deleteRecursively() }
    }

    /**
     * Stores the save time next to the payload in a single JSON object, so load can return both
     * together; InstantSerializer handles the Instant field.
     */
    @Serializable private data class Envelope(@Serializable(with = InstantSerializer::class) val savedAt: Instant, val payload: TripsPayload)
}
