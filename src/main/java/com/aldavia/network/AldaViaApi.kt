package com.aldavia.network

import com.aldavia.domain.GuessResult
import com.aldavia.domain.PosterBlock
import com.aldavia.domain.RecognizeEvent
import com.aldavia.domain.RewriteTier
import java.util.UUID
import kotlinx.coroutines.flow.Flow

/**
 * Every call is keyed by the photo's [UUID].
 */
interface AldaViaApi {

    /** Recognition pass over the photo's JPEG, streamed as [RecognizeEvent]s. */
    fun recognize(photoId: UUID, jpeg: ByteArray): Flow<RecognizeEvent>

    /** Rewrites of the sentence built from the request, streamed as tiers. */
    fun rewrite(
        photoId: UUID,
        request: SentenceRequest,
        meaning: String,
    ): Flow<RewriteTier>

    /** Poster content streamed block by block. */
    fun poster(photoId: UUID, request: PosterRequest): Flow<PosterBlock>

    /**
     * Unlike the streamed calls, returns one [GuessResult] once the request completes.
     */
    suspend fun guess(photoId: UUID, request: SentenceRequest): GuessResult

    /** Speech-to-text for a WAV clip, with optional [context]. */
    suspend fun transcribe(photoId: UUID, wav: ByteArray, context: String? = null): String
}
