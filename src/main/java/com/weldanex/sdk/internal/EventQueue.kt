/*
 * Stores queued events in a file, one encoded record per line. New records are appended, and the
 * whole file is rewritten through replaceAll. readAll decodes every non-blank line and skips lines
 * that fail to decode. I/O errors are logged rather than thrown, and a failed read yields an empty
 * list. After each append, the file is reread and trimmed to its newest maxRecords entries.
 */
package com.weldanex.sdk.internal

import java.io.File

internal class EventQueue(
    private val file: File,
    private val logger: Logger,
    private val maxRecords: Int = DEFAULT_MAX_RECORDS,
) {
    fun append(record: QueuedEvent) {
        try {
            file.parentFile?.mkdirs()
            file.appendText(record.encode() + '\n', Charsets.UTF_8)
        } catch (error: Throwable) {
            logger.error("could not queue event ${record.idempotencyKey}", error)
            // A failed append skips trimming, since nothing new was written.
            return
        }
        trimIfOversized()
    }

    fun readAll(): List<QueuedEvent> {
        if (!file.exists()) return emptyList()
        return try {
            var corrupt = 0
            // A null from decode marks the line as corrupt; mapNotNull leaves it out of the
            // result.
            val records = file.readLines(Charsets.UTF_8).mapNotNull { line ->
                if (line.isBlank()) null
                else QueuedEvent.decode(line).also { if (it == null) corrupt++ }
            }
            if (corrupt > 0) {
                logger.warn("skipped $corrupt unreadable queue line(s)")
            }
            records
        } catch (error: Throwable) {
            logger.error("could not read the event queue", error)
            emptyList()
        }
    }

    /**
     * Replaces the queue's contents with [records]. Used to drop events that
     * were sent successfully or that should not be retried. Writes to a sibling
     * file and renames it over the original, so a crash mid-write cannot lose
     * the whole queue.
     */
    fun replaceAll(records: List<QueuedEvent>) {
        try {
            if (records.isEmpty()) {
                // An empty list deletes the file, and readAll treats a missing file as an empty
                // queue.
                file.delete()
                return
            }
            file.parentFile?.mkdirs()
            val temp = File(file.parentFile, "${file.name}.tmp")
            temp.writeText(records.joinToString("") { it.encode() + '\n' }, Charsets.UTF_8)
            // If the rename fails, the original file is left unchanged and only the temporary copy
            // is removed.
            if (!temp.renameTo(file)) {
                logger.error("could not replace the event queue file")
                temp.delete()
            }
        } catch (error: Throwable) {
            logger.error("could not rewrite the event queue", error)
        }
    }

    /**
     * Reads and decodes the whole file on every call.
     */
    fun size(): Int = readAll().size

    private fun trimIfOversized() {
        val records = readAll()
        if (records.size <= maxRecords) return
        val dropped = records.size - maxRecords
        logger.error("event queue is full — dropping $dropped oldest event(s)")
        // Appends go to the end of the file, so takeLast keeps the newest records; with maxRecords
        // 1000 and 1003 records, the 3 oldest are dropped.
        replaceAll(records.takeLast(maxRecords))
    }

    internal companion object {
        const val FILE_NAME = "events.queue"
        const val DEFAULT_MAX_RECORDS = 1000
    }
}
