package com.aldavia.domain

import java.time.Duration
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID

/**
 * A view over the diary: time grouping, heroes and word indexes, all derived
 * from a single snapshot of entries.
 */

/** The indexes are derived once from that snapshot, not per call. */
class Archive(
    entries: List<DiaryEntry>,
    known: Set<String> = emptySet(),
    private val zone: ZoneId = ZoneId.systemDefault(),
) {
    /** Oldest first. */
    val entries: List<DiaryEntry> = entries.sortedBy { it.createdAt }
    /**
     * Each day's list keeps the oldest-first order, which groups and hero rely on when they take
     * "last" as latest.
     */
    private val byDay: Map<LocalDate, List<DiaryEntry>> = this.entries.groupBy { it.day() }

    /** Head -> the first single-word sticker standing for it. */
    private val single: Map<String, Sticker> = buildMap {
        for (e in this@Archive.entries) for (s in e.stickers) {
            // Entries are walked oldest first, so putIfAbsent keeps the earliest single-word
            // sticker for each head.
            if (WordKey.isSingleWord(s.en)) putIfAbsent(WordKey.head(s.en), s)
        }
    }

    /**
     * This must stay below single: index calls keys, which reads single, and Kotlin initialises
     * properties in declaration order.
     */
    val words: Map<String, WordInfo> = index(this.entries, known)

    private fun DiaryEntry.day(): LocalDate = createdAt.atZone(zone).toLocalDate()

    /** Every key a sticker subscribes to: its head plus each modifier that is itself
     *  the head of a single-word sticker. */
    fun keys(sticker: Sticker): List<String> {
        val head = WordKey.head(sticker.en)
        // Only modifiers that some single-word sticker uses as its head become keys; the head is
        // excluded so it is never listed twice.
        return listOf(head) + WordKey.modifiers(sticker.en).filter { it != head && it in single }
    }

    private fun index(entries: List<DiaryEntry>, known: Set<String>): Map<String, WordInfo> {
        val sightings = LinkedHashMap<String, MutableList<WordInfo.Sighting>>()
        val spelling = HashMap<String, String>()
        for (entry in entries) {
            val seen = HashSet<String>()
            for (sticker in entry.stickers) for (key in keys(sticker)) {
                // A key counts once per entry, even when several of its stickers share it.
                if (!seen.add(key)) continue
                // Spelling is fixed at the oldest sighting and prefers the single-word sticker's
                // lowercased text over the phrase head.
                spelling.getOrPut(key) { single[key]?.en?.lowercase() ?: WordKey.headText(sticker.en) }
                sightings.getOrPut(key) { mutableListOf() } +=
                    WordInfo.Sighting(entry.id, sticker, entry.scene, entry.createdAt)
            }
        }
        // The LinkedHashMap keeps keys in first-seen order, and each sighting list stays oldest
        // first.
        return sightings.mapValues { (key, found) ->
            WordInfo(key, spelling.getValue(key), single[key]?.zh, found, key in known)
        }
    }

    fun detail(key: String): WordDetail? {
        val info = words[key] ?: return null
        val byId = entries.associateBy { it.id }
        return WordDetail(
            info = info,
            sightings = info.sightings.asReversed(), // newest first
            collocations = collocations(info, byId),
            insight = WordDetail.insight(info),
            masteryNote = WordDetail.masteryNote(info),
        )
    }

    /** Words grouped by status in WordGroup.order, optionally limited to one status. */
    fun wordBank(filter: WordStatus? = null): List<WordGroup> =
        // Newest first.
        entries.asReversed().flatMap { entry -> entry.stickers.flatMap { keys(it) } }
            .toCollection(LinkedHashSet())
            .mapNotNull { words[it] }
            .let { all ->
                WordGroup.order
                    .filter { filter == null || filter == it }
                    .mapNotNull { status ->
                        all.filter { it.status == status }.takeIf { it.isNotEmpty() }
                            ?.let { WordGroup(status, it) }
                    }
            }

    /** Poster phrases that actually contain the word, across every entry that used it, capped at four. */
    private fun collocations(
        info: WordInfo,
        byId: Map<UUID, DiaryEntry>,
    ): List<WordCollocation> {
        // Contributing entries are newest first, one per entry, so the cap of four favours recent
        // posters.
        val contributing = info.sightings.asReversed().map { it.entryId }.distinct()
            .mapNotNull { byId[it] }
        // Seeded with the stickers' own texts, so a phrase that only restates a sticker is skipped.
        val stickerPhrases = contributing.flatMap { it.stickers }.map { it.en.lowercase() }.toHashSet()
        val phrases = mutableListOf<WordCollocation>()
        for (entry in contributing) {
            val poster = entry.poster ?: continue
            val candidates = poster.vocab.map { WordCollocation(it.en, it.zh) } +
                poster.phrases.map { WordCollocation(it.en, it.zh) }
            for (candidate in candidates) {
                // At least two words, one of which stems to the key.
                if (Utterance.words(candidate.en).size < 2) continue
                if (!mentions(candidate.en, info.key)) continue
                // add returns false for a phrase already taken or equal to a sticker, which drops
                // duplicates across entries.
                if (stickerPhrases.add(candidate.en.lowercase())) phrases += candidate
                if (phrases.size == 4) return phrases
            }
        }
        return phrases
    }

    private fun mentions(text: String, key: String): Boolean =
        Utterance.words(text).any { Utterance.stem(it) == key }

    fun entries(on: LocalDate): List<DiaryEntry> =
        byDay[on].orEmpty()

    /** Whether a day has any photos at all. */
    fun hasPhotos(on: LocalDate): Boolean = on in byDay

    fun day(date: LocalDate): ArchiveDay {
        val dayEntries = entries(date)
        return ArchiveDay(
            date = date,
            groups = groups(dayEntries),
            hero = hero(dayEntries),
            photoCount = dayEntries.size,
            newWordCount = newKeys(dayEntries).size,
            sentenceCount = 0,
        )
    }

    /** The entry a day opens on: the latest pinned, else the last saved poster,
     *  else the last with a poster, else the last shot. */
    fun hero(on: LocalDate): DiaryEntry? = hero(entries(on))

    /** Whether this entry is the hero of its own day. */
    fun isHero(entry: DiaryEntry): Boolean = hero(entry.day())?.id == entry.id

    /**
     * Elvis binds tighter than ==, so an entry with no scene matches OTHER, as in scenes.
     */
    fun scene(scene: PhotoScene): SceneSummary? =
        entries.filter { it.scene ?: PhotoScene.OTHER == scene }.takeIf { it.isNotEmpty() }
            ?.let { summary(scene, it) }

    /** One summary per scene present, OTHER last, the rest by most recent shot. */
    val scenes: List<SceneSummary> by lazy {
        entries.groupBy { it.scene ?: PhotoScene.OTHER }
            .map { (scene, items) -> summary(scene, items) }
            .sortedWith(compareBy<SceneSummary> { it.scene == PhotoScene.OTHER }.thenByDescending { it.lastShot })
    }

    /** Fixed scenes that have no photos. */
    val lockedScenes: List<PhotoScene> by lazy {
        // A null scene counts as OTHER being present.
        val present = entries.mapTo(HashSet()) { it.scene ?: PhotoScene.OTHER }
        PhotoScene.fixed.filterNot { it in present }
    }

    private fun summary(scene: PhotoScene, entries: List<DiaryEntry>): SceneSummary {
        // Distinct by head: a later sticker replaces an earlier one unless the earlier
        // is a single word; the result is yielded in reverse insertion order.
        val word = mutableMapOf<String, Sticker>()
        for (sticker in entries.flatMap { it.stickers }) {
            val key = WordKey.head(sticker.en)
            val prior = word[key]
            // A replaced sticker keeps its head's original slot, because mutableMapOf preserves
            // insertion order.
            if (prior == null || !WordKey.isSingleWord(prior.en)) word[key] = sticker
        }
        val words = word.entries.map { it.key to it.value }.reversed()
            .mapNotNull { (key, sticker) -> this.words[key]?.let { SceneSummary.Word(sticker, it) } }
        // asReversed is only a view, so toList copies the newest-first list.
        return SceneSummary(scene, entries.asReversed().toList(), words)
    }

    /** The burst this photo belongs to, or null when the id is not an entry in the archive. */
    fun group(containing: UUID): PhotoGroup? {
        val entry = entries.firstOrNull { it.id == containing } ?: return null
        // Bursts are rebuilt from this entry's own day, so a burst never spans midnight in the
        // archive's zone.
        return groups(entries(entry.day())).firstOrNull { group -> containing in group.entries.map { it.id } }
    }

    /** A group's vocabulary, deduped across its photos, each word resolved against the global index. */
    fun words(group: PhotoGroup): List<GroupWord> {
        val ids = group.entries.mapTo(HashSet()) { it.id }
        // The first sticker of each lowercased text wins.
        return group.entries.flatMap { it.stickers }.distinctBy { it.en.lowercase() }
            .map { sticker ->
                val key = WordKey.head(sticker.en)
                // A word is new when its first sighting is one of this group's photos.
                val info = words[key]
                // An unknown word counts as new.
                GroupWord(sticker, key, info == null || info.firstSeen in ids)
            }
    }

    /** Words that appear on more than one photo of a merged burst; empty when the group is not merged. */
    fun duplicates(group: PhotoGroup): List<String> {
        if (!group.isMerged) return emptyList()
        // Count the photos a word appears on, not the slips on the card.
        val frames = group.entries.map { entry -> entry.stickers.mapTo(HashSet()) { it.en.lowercase() } }
        // Words are returned in order of first appearance across the group.
        return group.entries.flatMap { it.stickers }.map { it.en.lowercase() }.distinct()
            .filter { word -> frames.count { word in it } > 1 }
    }

    fun newWordCount(group: PhotoGroup): Int = newKeys(group.entries).size

    private fun newKeys(entries: List<DiaryEntry>): Set<String> {
        val fresh = entries.mapTo(HashSet()) { it.id }
        // Only heads are counted, not modifier keys; a head with no index entry never counts.
        return entries.flatMap { it.stickers }.map { WordKey.head(it.en) }
            .filterTo(HashSet()) { words[it]?.firstSeen in fresh }
    }

    companion object {
        /** Two photos of the same scene within ten minutes belong to one burst. */
        val burstWindow: Duration = Duration.ofMinutes(10)

        /**
         * The input is expected oldest first. An entry without a scene always starts its own
         * group.
         */
        internal fun groups(entries: List<DiaryEntry>): List<PhotoGroup> {
            val result = mutableListOf<MutableList<DiaryEntry>>()
            for (entry in entries) {
                val prev = result.lastOrNull()?.last()
                val same = prev != null && entry.scene != null && prev.scene == entry.scene
                // The gap is measured from the group's last photo, so bursts chain: shots at 0, 8
                // and 16 minutes form one group.
                val close = prev != null && Duration.between(prev.createdAt, entry.createdAt) <= burstWindow
                if (same && close) {
                    result.last() += entry
                } else {
                    result += mutableListOf(entry)
                }
            }
            return result.map(::PhotoGroup)
        }

        /**
         * Latest pin wins; else the last saved poster, else the last entry with a poster,
         * else the last entry.
         */
        internal fun hero(entries: List<DiaryEntry>): DiaryEntry? =
            entries.filter { it.heroPinnedAt != null }
                .maxByOrNull { it.heroPinnedAt!! }
                ?: entries.lastOrNull { it.savedPoster }
                ?: entries.lastOrNull { it.poster != null }
                ?: entries.lastOrNull()
    }
}
