package hydraulic.diskcache

import java.nio.file.Path

/** A store of folders on disk, each found by a key text. */
interface DiskCache : AutoCloseable {
    class Entry(val directory: Path)

    /**
     * Returns the entry for [key]. If there is none, or [rerun] is set, [block] fills a fresh empty folder that then
     * becomes the entry. A block that throws leaves no entry.
     */
    fun get(key: String, rerun: Boolean, block: (Path) -> Unit): Entry

    /** Runs [block] on the entry's own folder, created if missing and emptied first if [rerun] is set. */
    fun edit(key: String, rerun: Boolean = false, block: (Path) -> Unit): Entry

    override fun close()

    class CacheNoLongerFitsException(message: String, cause: Throwable? = null) : Exception(message, cause)
}
