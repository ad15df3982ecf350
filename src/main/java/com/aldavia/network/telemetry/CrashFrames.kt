/*
 * Turns Java stack traces and ANR dumps into at most 128 frame lines that fit a fixed set of
 * shapes. throwable formats every frame of a cause chain with frame, while anr reads the
 * main-thread block and rebuilds each line with javaLine or a native pattern. Both end in clean,
 * which masks any line outside the formats as "?" and gives null when none fits.
 */
package com.aldavia.network.telemetry

import java.util.Collections
import java.util.IdentityHashMap
import java.util.Locale

object CrashFrames {
    /**
     * A line passes only as a Java frame, a "Caused by" with the class name alone, or a native
     * library with a hex offset.
     */
    private val formats = listOf(
        "^at [A-Za-z_$][A-Za-z0-9_$.-]*\\.[A-Za-z0-9_$<>-]+\\((?:[A-Za-z0-9_$-]+\\.(?:java|kt):[0-9]{1,6}|SourceFile:[0-9]{1,6}|Unknown Source(?::[0-9]{1,6})?|Native [Mm]ethod)\\)$",
        "^Caused by: [A-Za-z0-9_.$<>-]{1,128}$",
        "^native [A-Za-z0-9_.+-]{1,64} \\+0x[0-9a-f]{1,16}$"
    ).map(::Regex)
    private val sourceName = Regex("^[A-Za-z0-9_$-]+\\.(?:java|kt)$")
    private val owner = Regex("^[A-Za-z_$][A-Za-z0-9_$.-]*\\.[A-Za-z0-9_$<>-]+$")

    fun valid(line: String) = line.length in 1..300 && formats.any { it.matches(line) }

    // Replaces unrecognised lines with "?"; returns null when no line is usable.
    fun clean(lines: List<String>): List<String>? = lines.take(128)
        .map { it.trim(' ', '\t').let { x -> if (valid(x)) x else "?" } }
        .takeIf { c -> c.any(::valid) }

    private fun location(file: String?, raw: Int?): String {
        val line = raw?.takeIf { it in 0 until 1_000_000 }
        // The file name survives only with an in-range line number and a plain source name, so
        // Foo.kt with -1 gives "Unknown Source" and with 42 gives "Foo.kt:42".
        return "${file?.takeIf { line != null && (sourceName.matches(it) || it == "SourceFile") } ?: "Unknown Source"}${line?.let { ":$it" } ?: ""}"
    }

    fun frame(f: StackTraceElement): String {
        val loc = if (f.isNativeMethod) "Native Method" else location(f.fileName, f.lineNumber)
        return "at ${f.className}.${f.methodName}($loc)"
    }

    fun javaLine(line: String): String {
        val open = line.indexOf('(')
        if (!line.startsWith("at ") || open < 4 || !line.endsWith(')')) return "?"
        val name = line.substring(3, open)
        if (!owner.matches(name)) return "?"
        val rawLoc = line.substring(open + 1, line.length - 1)
        // The location is rebuilt rather than copied, so odd file names or numbers collapse to
        // "Unknown Source".
        val loc = if (rawLoc == "Native Method" || rawLoc == "Native method") rawLoc else {
            val i = rawLoc.lastIndexOf(':')
            location(if (i >= 0) rawLoc.substring(0, i) else rawLoc, if (i >= 0) rawLoc.substring(i + 1).toIntOrNull() else null)
        }
        return "at $name($loc)"
    }

    fun throwable(error: Throwable): List<String>? {
        val out = mutableListOf<String>()
        // The identity set stops a cyclic cause chain, and depth caps the walk at six throwables.
        val seen = Collections.newSetFromMap(IdentityHashMap<Throwable, Boolean>())
        var current: Throwable? = error
        var depth = 0
        while (current != null && depth <= 5 && seen.add(current) && out.size < 128) {
            if (depth > 0) out += "Caused by: ${current::class.java.name}"
            // Frames are cut so that the total never passes 128.
            out += current.stackTrace.take(128 - out.size).map(::frame)
            current = current.cause; depth++
        }
        return clean(out)
    }

    // Collects the frames of the "main" thread block from an ANR trace.
    fun anr(text: Sequence<String>): List<String>? {
        val out = mutableListOf<String>()
        var main = false
        val native = Regex("""native:\s+#\d+\s+pc\s+([0-9a-fA-F]+)\s+(\S+).*""")
        for (original in text) {
            // Lines before the "main" header are skipped, and the first blank line after it ends
            // the block.
            if (!main) { if (original.startsWith("\"main\"")) main = true; continue }
            if (original.isBlank()) break
            val line = original.trim()
            if (line.startsWith("at ")) out += javaLine(line)
            else native.matchEntire(line)?.let { m ->
                val addr = m.groupValues[1].lowercase(Locale.ROOT).trimStart('0').ifEmpty { "0" }
                out += "native ${m.groupValues[2].substringAfterLast('/')} +0x$addr"
            }
            if (out.size == 128) break
        }
        return clean(out)
    }
}
