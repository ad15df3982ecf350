/*
 * Keeps a single LocalProfile as sorted JSON in one file, creating and saving a random profile the
 * first time it is loaded. Reads and writes both go through serialIo with one mutex.
 */
package com.aldavia.persistence

import com.aldavia.domain.ContractJson
import java.io.File
import kotlinx.coroutines.sync.Mutex

class ProfileStore(private val file: File) {
    private val lock = Mutex()

    suspend fun loadOrCreate(): LocalProfile = serialIo(lock) {
        if (file.exists()) ContractJson.json.decodeFromString(LocalProfile.serializer(), file.readText())
        else LocalProfile.random().also { write(it) }
    }

    suspend fun save(profile: LocalProfile) = serialIo(lock) {
        // These checks run on the untrimmed nickname, and the avatar must equal the first value of
        // some animals entry.
        require(LocalProfile.validNickname(profile.nickname))
        require(LocalProfile.animals.any { it.first == profile.avatar })
        write(profile.copy(nickname = profile.nickname.trim()))
    }

    private fun write(profile: LocalProfile) {
        file.parentFile?.mkdirs()
        file.writeAtomically(ContractJson.encodeSorted(LocalProfile.serializer(), profile).encodeToByteArray())
    }
}
