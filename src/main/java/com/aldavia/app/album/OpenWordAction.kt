/*
 * Callable that, when invoked, opens the archive route for this word using its info key.
 */
package com.aldavia.app.album

import com.aldavia.app.ArchiveRoute
import com.aldavia.domain.SceneSummary

internal class OpenWordAction(
    private val onOpen: (ArchiveRoute) -> Unit,
    private val word: SceneSummary.Word,
) : () -> Unit {
    override fun invoke() = onOpen(ArchiveRoute.Word(word.info.key))
}
