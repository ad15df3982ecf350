/*
 * Keeps a telemetry upload queue and a capped set of crash reports as JSON files under root,
 * writing every file through atomic(), which writes a temp file, syncs it, renames it over the
 * target and passes the elapsed nanoseconds to onWrite. save cleans frames, enforces a daily jank
 * quota, stores the report by id and trims old reports. Reads recover from bad data: the queue
 * falls back to an empty snapshot and undecodable report files are deleted.
 */
package com.aldavia.network.telemetry

import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.time.Instant
import java.time.ZoneId
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

class TelemetryStore(
  private val root: File,
  private val onWrite: (Long) -> Unit = {},
) {
  private val queueFile = File(root, "queue")
  private val crashes = File(root, "crashes")
  private val quota = File(root, "jank-quota")

  // A missing or unparsable queue file yields a fresh QueueSnapshot rather than an error.
  fun readQueue() = runCatching { TelemetryData.json.decodeFromString<QueueSnapshot>(queueFile.readText()) }.getOrElse { QueueSnapshot() }
  fun writeQueue(snapshot: QueueSnapshot) = atomic(queueFile, TelemetryData.json.encodeToString(snapshot))
  @Synchronized fun clearQueue() {
    (listOf(queueFile, File(root, "queue.tmp"))).forEach { file -> check(!file.exists() || file.delete()) }
  }

  @Synchronized fun save(report: CrashReport): Boolean {
    // A null from CrashFrames.clean rejects the report before the quota or any file is touched.
    val frames = CrashFrames.clean(report.frames) ?: return false
    if (report.kind == "jank") {
      // Jank reports are capped per day; the quota file holds "day:count".
      val day = Instant.now().atZone(ZoneId.of("Asia/Shanghai")).toLocalDate().toString()
      val parts = runCatching { quota.readText().split(':') }.getOrDefault(emptyList())
      // A stored count only counts for the same day: a count of 9 becomes 10, after which jank
      // saves are refused; any other day restarts at 0.
      val count = if (parts.firstOrNull() == day) parts.getOrNull(1)?.toIntOrNull() ?: 0 else 0
      if (count >= 10) return false
      atomic(quota, "$day:${count + 1}")
    }
    atomic(File(crashes, "${report.report_id}.json"), TelemetryData.json.encodeToString(report.copy(frames = frames)))
    // Keep only the 20 most recent reports.
    files().dropLast(20).forEach { check(it.delete()) }
    return true
  }

  @Synchronized fun reports() = files().mapNotNull { file ->
    runCatching { TelemetryData.json.decodeFromString<CrashReport>(file.readText()) }.getOrElse { file.delete(); null }
  }

  @Synchronized fun delete(id: String) {
    // Only 36 hex digits or dashes are accepted, so the id cannot reach outside crashes.
    require(id.matches(Regex("[0-9a-f-]{36}")))
    File(crashes, "$id.json").let { check(!it.exists() || it.delete()) }
  }

  @Synchronized fun clearReports() {
    files().forEach { check(it.delete()) }
    // Clearing reports also resets the jank quota.
    check(!quota.exists() || quota.delete())
  }

  // Oldest first by modification time, ties broken by name; a missing directory gives an empty
  // list.
  private fun files() = crashes.listFiles { file -> file.extension == "json" }?.sortedWith(compareBy<File> { it.lastModified() }.thenBy { it.name }) ?: emptyList()

  @Synchronized private fun atomic(file: File, text: String) {
    val start = System.nanoTime()
    check(file.parentFile.mkdirs() || file.parentFile.isDirectory)
    val temp = File(file.parentFile, file.name + ".tmp")
    FileOutputStream(temp).use { output ->
      output.write(text.toByteArray())
      // Syncing before the rename ensures the file that replaces the target already has its bytes
      // on disk.
      output.fd.sync()
    }
    Files.move(temp.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
    onWrite(System.nanoTime() - start)
  }
}
