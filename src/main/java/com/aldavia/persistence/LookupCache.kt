/*
 * Keeps word glosses in a capacity-bounded map whose insertion order tracks recency, and rewrites
 * the whole list to a JSON file, eldest first, after every hit or insert. Each public method runs
 * inside lock.serialIo and reads the file lazily on first use. lookup adds fetch-on-miss over get
 * and put and falls back to a stale entry when fetching fails.
 */
package com.aldavia.persistence

import com.aldavia.domain.ContractJson
import com.aldavia.domain.WordGloss
import com.aldavia.domain.WordQuery
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.builtins.ListSerializer

/** LRU cache of looked-up words, persisted across restarts. */
class LookupCache(
    private val file: File,
    private val capacity: Int = 2_000,
) {
    init {
        require(capacity > 0)
    }

    private val lock = Mutex()
    private val entries = LinkedHashMap<String, WordGloss>()
    /**
     * Keys fetched since loading; an entry with blank ipaUk counts as a hit once its key is here.
     */
    private val refreshed = mutableSetOf<String>()
    private var loaded = false
    private var closed = false

    suspend fun get(word: String): WordGloss? = lock.serialIo {
        requireOpen()
        load()
        entries.remove(key(word))?.also {
            // Re-insert to mark as most-recently-used, then persist
            entries[it.word] = it
            write()
        }
    }

    suspend fun lookup(
        word: String,
        fetch: suspend (String) -> WordGloss,
    ): WordGloss = lookup(word, onCache = {}, fetch = fetch)

    suspend fun lookup(
        word: String,
        onCache: (Boolean) -> Unit,
        fetch: suspend (String) -> WordGloss,
    ): WordGloss {
        val key = key(word)
        val cached = get(key)
        // A blank ipaUk marks an entry as incomplete, so it is refetched until its key reaches
        // refreshed.
        if (cached != null && (cached.ipaUk.isNotBlank() || lock.serialIo { key in refreshed })) {
            onCache(true)
            return cached
        }
        onCache(false)

        return try {
            val fresh = fetch(key).copy(word = key)
            put(fresh)
            lock.serialIo {
                // Skipped when close ran or the entry was evicted during the fetch, keeping
                // refreshed within entries.
                if (!closed && key in entries) refreshed += key
            }
            fresh
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Any failure except cancellation returns the stale entry if one exists, otherwise
            // rethrows.
            cached ?: throw error
        }
    }

    suspend fun put(value: WordGloss) = lock.serialIo {
        requireOpen()
        load()
        val key = key(value.word)
        entries.remove(key)
        entries[key] = value.copy(word = key)
        // The front is least recently used: capacity 2 holding a, b, then put c leaves b, c.
        while (entries.size > capacity) {
            val eldestKey = entries.keys.first()
            entries.remove(eldestKey)
            refreshed.remove(eldestKey)
        }
        write()
    }

    suspend fun close() = lock.serialIo {
        closed = true
        entries.clear()
        refreshed.clear()
    }

    private fun requireOpen() {
        // A CancellationException passes through lookup's rethrow instead of yielding a stale
        // entry.
        if (closed) throw CancellationException("Account cache closed")
    }

    private fun load() {
        if (loaded) return
        if (file.exists()) {
            try {
                ContractJson.json.decodeFromString(ListSerializer(WordGloss.serializer()), file.readText())
                    .takeLast(capacity)
                    .forEach { entries[key(it.word)] = it }
            } catch (_: IllegalArgumentException) {
                // Malformed JSON leaves the cache empty, and the file is not read again.
                entries.clear()
            }
        }
        loaded = true
    }

    private fun write() {
        file.parentFile?.mkdirs()
        file.writeAtomically(
            ContractJson.json.encodeToString(ListSerializer(WordGloss.serializer()), entries.values.toList())
                .encodeToByteArray(),
        )
    }

    companion object {
        fun key(word: String): String = WordQuery.normalize(word)
    }
}
