/*
 * Keeps a cache of folders under a root folder, guarded between processes by a file lock. open
 * creates the entries folder, waits for an exclusive lock on the lock file, trims the cache to its
 * size limit and returns an Opened cache; closing that cache releases the lock. Each entry is a
 * folder named by the SHA-256 hex of its key, and its modification time serves as its last use,
 * which eviction sorts on.
 */
package hydraulic.diskcache

import org.tinylog.kotlin.Logger
import picocli.CommandLine
import java.io.IOException
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.FileTime
import java.security.MessageDigest
import java.time.Duration
import java.util.HexFormat
import java.util.UUID
import java.util.concurrent.TimeoutException
import kotlin.io.path.createDirectories
import kotlin.io.path.deleteRecursively
import kotlin.io.path.exists
import kotlin.io.path.fileSize
import kotlin.io.path.getLastModifiedTime
import kotlin.io.path.isRegularFile
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.setLastModifiedTime

/** A [DiskCache] in a folder of this machine, used by one process at a time. */
@OptIn(kotlin.io.path.ExperimentalPathApi::class)
class LocalDiskCache(private val root: Path, private val configuration: Configuration) {
    class Configuration {
        @CommandLine.Option(
            names = ["--cache-limit"],
            description = ["The most bytes the disk cache may hold; least recently used entries are removed past it."],
            paramLabel = "BYTES",
            defaultValue = "10737418240"
        )
        var maxSize: Long = 10L * 1024 * 1024 * 1024
    }

    /** Locks the cache for this process, waiting up to [lockTimeout], and brings it within its size limit. */
    fun open(lockTimeout: Duration = Duration.ofSeconds(3)): DiskCache {
        root.resolve("entries").createDirectories()
        // The channel stays open for as long as the cache is open, since closing it releases the
        // lock.
        val channel = FileChannel.open(root.resolve("lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE)
        val deadline = System.nanoTime() + lockTimeout.toNanos()
        var lock: FileLock? = null
        while (lock == null) {
            lock = try {
                channel.tryLock()
            } catch (e: OverlappingFileLockException) {
                null
            }
            // The channel is closed before throwing so that a failed open leaves no file handle
            // behind.
            if (lock == null && System.nanoTime() > deadline) {
                channel.close()
                throw TimeoutException("The disk cache at $root is locked by another process.")
            }
            if (lock == null) Thread.sleep(100)
        }
        return Opened(root.resolve("entries"), channel).also { it.evict(configuration.maxSize) }
    }

    private class Opened(private val entries: Path, private val lockChannel: FileChannel) : DiskCache {
        /**
         * Hashing the key gives a folder name of 64 hex characters, whatever characters the key
         * holds.
         */
        private fun directoryFor(key: String): Path =
            entries.resolve(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(key.toByteArray())))

        override fun get(key: String, rerun: Boolean, block: (Path) -> Unit): DiskCache.Entry {
            val directory = directoryFor(key)
            if (directory.exists() && !rerun) {
                // Touching the folder marks it as recently used, so evict removes it later than
                // older entries.
                directory.setLastModifiedTime(FileTime.fromMillis(System.currentTimeMillis()))
                return DiskCache.Entry(directory)
            }
            // Built beside entries, in tmp, so a half-filled folder never appears under the key's
            // name.
            val fresh = entries.resolveSibling("tmp").resolve(UUID.randomUUID().toString()).createDirectories()
            try {
                block(fresh)
                if (directory.exists()) directory.deleteRecursively()
                // Only reached when block returns, so a throwing block leaves any old entry in
                // place, even with rerun set.
                Files.move(fresh, directory, StandardCopyOption.ATOMIC_MOVE)
            } finally {
                // Removes the fresh folder when block or the move failed; after a successful move
                // it no longer exists.
                if (fresh.exists()) fresh.deleteRecursively()
            }
            return DiskCache.Entry(directory)
        }

        override fun edit(key: String, rerun: Boolean, block: (Path) -> Unit): DiskCache.Entry {
            val directory = directoryFor(key)
            if (rerun && directory.exists()) directory.deleteRecursively()
            block(directory.createDirectories())
            directory.setLastModifiedTime(FileTime.fromMillis(System.currentTimeMillis()))
            return DiskCache.Entry(directory)
        }

        fun evict(maxSize: Long) {
            // Sorted oldest first, so the loop removes least recently used entries first; each
            // size is the sum of the regular files under the entry.
            val sizes = entries.listDirectoryEntries().sortedBy { it.getLastModifiedTime() }
                .associateWith { entry -> Files.walk(entry).use { s -> s.filter { it.isRegularFile() }.mapToLong { it.fileSize() }.sum() } }
            var size = sizes.values.sum()
            for ((entry, entrySize) in sizes) {
                // Example: entries of 4, 3 and 5 GiB, oldest first, against a 10 GiB limit total
                // 12 GiB, so only the 4 GiB entry is removed, leaving 8 GiB.
                if (size <= maxSize) break
                try {
                    entry.deleteRecursively()
                } catch (e: IOException) {
                    // Eviction stops at the first entry that can't be deleted, and the error
                    // propagates out of open.
                    throw DiskCache.CacheNoLongerFitsException(
                        "The disk cache holds $size bytes, over its limit of $maxSize, and $entry could not be removed.", e
                    )
                }
                Logger.info { "Removed $entry ($entrySize bytes) from the disk cache to stay within $maxSize bytes." }
                size -= entrySize
            }
        }

        override fun close() = lockChannel.close()
    }
}
