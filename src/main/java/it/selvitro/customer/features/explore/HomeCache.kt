/*
 * Stores one `HomePayload` per locale as JSON and reads it back, running the file work on the
 * given dispatcher. `save` writes a temp file and then moves it over the real one, so `load` never
 * reads a half-written file. Both methods swallow every failure: `load` returns null and `save`
 * leaves the previous file as it was.
 */
package it.selvitro.customer.features.explore

import it.selvitro.customer.api.HomePayload
import it.selvitro.customer.api.customerJson
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Last-good-`HomePayload` cache, keyed per locale, for showing the explore home offline. One small JSON file per
 * locale under [directory]; best-effort throughout — a read/write/decode failure just means "no cached home".
 */
class HomeCache(
    val directory: File,
    private val io: CoroutineDispatcher = Dispatchers.IO,
) {
    /**
     * The locale goes into the filename unchanged.
     */
    private fun file(locale: String): File = File(directory, "home-$locale.json")

    suspend fun load(locale: String): HomePayload? = withContext(io) {
        runCatching { customerJson.decodeFromString(HomePayload.serializer(), file(locale).readText()) }.getOrNull()
    }

    suspend fun save(home: HomePayload, locale: String) {
        withContext(io) {
            runCatching {
                directory.mkdirs()
                val tmp = File(directory, "home-$locale.json.tmp")
                tmp.writeText(customerJson.encodeToString(HomePayload.serializer(), home))
                // When the filesystem cannot move atomically, `Files.move` throws. `runCatching`
                // swallows that error and the old cache stays.
                Files.move(tmp.toPath(), file(locale).toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
            }
        }
    }
}
