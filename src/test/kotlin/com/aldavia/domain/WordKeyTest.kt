/*
 * Checks WordKey, which reduces English phrases to head words, word lists and modifiers. Also
 * checks WordQuery and SentenceQuery, which normalise user input or throw.
 */
package com.aldavia.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Structure of word keys; the stem suffixes themselves are emptied in this tree, so keys are compared, not spelled. */
class WordKeyTest {
    @Test fun theKeyIsTheLastCoreWordAfterOfWhatever() {
        // An article, an adjective, letter case and trailing punctuation all leave the head
        // unchanged.
        assertEquals(WordKey.head("book"), WordKey.head("an old book"))
        assertEquals(WordKey.head("book"), WordKey.head("Rare BOOK!"))
        assertEquals(WordKey.head("milk"), WordKey.head("a glass of milk"))
        // With chained "of" phrases, the head is the word after the last "of".
        assertEquals(WordKey.head("cake"), WordKey.head("a slice of a piece of cake"))
        // A phrase ending in "of" has no word after it, so its head differs from that of cup.
        assertNotEquals(WordKey.head("cup"), WordKey.head("a cup of"))
        assertEquals(listOf("shanghai", "disneyland"), WordKey.words("Shanghai Disneyland!"))
        // modifiers returns stemmed words, here only old, with the article left out.
        assertEquals(listOf(Utterance.stem("old")), WordKey.modifiers("an old book"))
        assertTrue(WordKey.isSingleWord(" coffee. "))
    }

    @Test fun queriesAreNormalisedOrRejected() {
        assertEquals("ice cream", WordQuery.normalize("  Ice Cream! "))
        // Empty text, more than 40 characters, an accented letter and doubled inner spaces each
        // throw IllegalArgumentException.
        listOf("", "a".repeat(41), "café", "ice  cream").forEach { bad ->
            assertTrue(bad, runCatching { WordQuery.normalize(bad) }.exceptionOrNull() is IllegalArgumentException)
        }
        // Chinese-only text fails sentence normalisation.
        assertTrue(runCatching { SentenceQuery.normalize("你好") }.isFailure)
        // Surrounding spaces do not change the normalised sentence.
        assertEquals(SentenceQuery.normalize("It’s fine."), SentenceQuery.normalize(" It’s fine. "))
    }
}
