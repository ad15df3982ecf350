/*
 * Stores finished MP3 bytes on disk under SHA-256 file names built from a model and voice string,
 * an optional speed label, and the text. Reads refresh a file's modification time, and each write
 * evicts the oldest-modified mp3 files until the total fits maxBytes, so eviction is
 * least-recently-used. Every public method is synchronized on the instance.
 */
package com.aldavia.media

import com.aldavia.domain.SentenceQuery
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest

/** Finished MP3 bytes keyed by model name, voice, and spoken text. */
class WordAudioCache(
    private val directory: File,
    private val maxBytes: Long = 100L * 1024 * 1024
) {
    /**
     * The default budget is 100 × 1024 × 1024 = 104,857,600 bytes.
     */
    init { require(maxBytes > 0) }

    @Synchronized
    fun get(word: String, speed: Double? = null, sentenceVoice: String = "emily"): File? {
        // A null speed picks the plain word key, which always uses the Emily model. Otherwise the
        // sentence key is used, and an undeclared sentenceVoice throws IllegalArgumentException.
        val file = File(directory, if (speed == null) key(word) else sentenceKey(word, speed, sentenceVoice))
        if (!file.isFile) return null
        // Touching the time keeps this file from being evicted early.
        file.setLastModified(System.currentTimeMillis())
        return file
    }

    @Synchronized
    fun get(word: String, voice: String): File? {
        val file = File(directory, voiceKey(word, voice))
        if (!file.isFile) return null
        file.setLastModified(System.currentTimeMillis())
        return file
    }

    /** Atomically stores [audio] and trims least-recently-used files to the limit. */
    @Synchronized
    fun put(word: String, audio: ByteArray, speed: Double? = null, sentenceVoice: String = "emily"): File =
        store(if (speed == null) key(word) else sentenceKey(word, speed, sentenceVoice), audio)

    @Synchronized
    fun put(word: String, voice: String, audio: ByteArray): File = store(voiceKey(word, voice), audio)

    private fun store(name: String, audio: ByteArray): File {
        // Rejects empty audio and any single clip larger than the whole budget.
        require(audio.isNotEmpty() && audio.size <= maxBytes)
        check(directory.isDirectory || directory.mkdirs())
        val destination = File(directory, name)
        // The temporary file sits in the same directory, so the rename stays on one file system,
        // and its .tmp extension keeps it out of the mp3 size totals.
        val temporary = File.createTempFile("download-", ".tmp", directory)
        try {
            FileOutputStream(temporary).use { output -> output.write(audio); output.fd.sync() }
            // The bytes are written and synced first, so the mp3 name appears only with complete
            // content.
            check(temporary.renameTo(destination))
            destination.setLastModified(System.currentTimeMillis())
            var used = directory.listFiles { file -> file.extension == "mp3" }
                ?.sumOf { it.length() } ?: 0L
            // The new file is excluded so it is never evicted, and files are sorted oldest first.
            // Example: with a limit of 100 and 130 used, deleting files of 20 and then 15 leaves
            // 95 and stops.
            val candidates = directory.listFiles { file ->
                file.extension == "mp3" && file != destination
            }.orEmpty().sortedBy { it.lastModified() }
            for (candidate in candidates) {
                if (used <= maxBytes) break
                val length = candidate.length()
                // The size is subtracted only when the delete succeeds.
                if (candidate.delete()) used -= length
            }
        } finally { temporary.delete() }
        return destination
    }

    companion object {
        /** Model and voice used for plain word keys. */
        const val VOICE = "cosyvoice-v3-flash|loongemily_v3"
        private const val DAVID = "cosyvoice-v3-flash|loongdavid_v3"

        fun sentenceKey(text: String, speed: Double, voice: String = "emily"): String =
            hash("${model(voice)}|${SentenceQuery.speedLabel(speed)}|$text")

        /**
         * This gives the same name as voiceKey(word, "emily"), so both lookups share one file.
         */
        fun key(word: String): String = hash("$VOICE|$word")

        fun voiceKey(word: String, voice: String): String =
            hash("${model(voice)}|$word")

        /** Media voices are part of the cache identity; undeclared names are not silently mapped. */
        private fun model(voice: String): String = when (voice) {
            "emily" -> VOICE
            "david" -> DAVID
            else -> throw IllegalArgumentException(voice)
        }

        /** Stable lowercase file key for one model, voice, and text tuple. */
        private fun hash(value: String): String = MessageDigest.getInstance("SHA-256")
            .digest(value.encodeToByteArray()).joinToString("") { "%02x".format(it) } + ".mp3"
    }
}
