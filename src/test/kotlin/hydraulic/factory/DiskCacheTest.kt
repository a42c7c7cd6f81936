/*
 * Exercises LocalDiskCache directly and through cached build tasks: key reuse, rerun and failure
 * handling, eviction by size, locking between holders, version injection and attached directory
 * entries. Each test opens the cache under the JUnit temporary folder; TestContext supplies the
 * build context for the task tests.
 */
package hydraulic.factory

import hydraulic.diskcache.LocalDiskCache
import hydraulic.factory.builds.BuildContext
import hydraulic.factory.builds.BuildSystem
import hydraulic.factory.tasks.AttachedDirectoryBuildTask
import hydraulic.factory.tasks.cached.CachedBuildTask
import hydraulic.factory.tasks.cached.CachedTreeTask
import hydraulic.shell.Shell
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import java.nio.file.attribute.FileTime
import java.time.Duration
import java.util.concurrent.TimeoutException
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.readText
import kotlin.io.path.setLastModifiedTime
import kotlin.io.path.writeText

class DiskCacheTest {
    @TempDir
    lateinit var dir: Path

    /**
     * A cached tree task with the fixed key 'greeting' that writes one file, so a second build
     * should hit the cache.
     */
    class Greeting(context: BuildContext) : CachedTreeTask(context, 1) {
        override val cacheKey get() = "greeting"
        override fun build(shell: Shell) = shell.dir().resolve("greeting.txt").writeText("hi")
    }

    /**
     * Increments a count file in its cache entry on each run, so the count shows how often the
     * same entry was edited.
     */
    class Counter(context: BuildContext, attached: Path) : AttachedDirectoryBuildTask(context, attached) {
        override fun editCacheEntry(shell: Shell) {
            val count = shell.dir().resolve("count")
            // An absent file counts as 0, so the first run writes 1.
            count.writeText("${(if (count.exists()) count.readText().toInt() else 0) + 1}")
        }
    }

    /**
     * Changes only the maximum size: 1 shl 30 is 1 GiB, far above what the tests write, while 10
     * bytes forces eviction.
     */
    private fun configuration(maxSize: Long) = LocalDiskCache.Configuration().also { it.maxSize = maxSize }

    @Test
    fun `get builds a key once, again on rerun, and keeps nothing from a failed build`() {
        LocalDiskCache(dir, configuration(1 shl 30)).open().use { cache ->
            var builds = 0
            val first = cache.get("key", false) { builds++; it.resolve("f").writeText("1") }.directory
            // A second get for the same key returns the same folder without calling its block, so
            // builds stays 1.
            assertEquals(first, cache.get("key", false) { builds++ }.directory)
            assertEquals(1, builds)
            cache.get("key", true) { builds++; it.resolve("f").writeText("2") }
            // Rerun refills the existing entry's folder, so the old path now holds '2'.
            assertEquals("2", first.resolve("f").readText())

            // The throwing block leaves no entry, so the next get for 'broken' runs its block,
            // bringing builds to 3.
            assertThrows<IllegalStateException> { cache.get("broken", false) { it.resolve("x").writeText(""); error("failed") } }
            cache.get("broken", false) { builds++ }
            assertEquals(3, builds)
        }
    }

    @Test
    fun `open evicts least recently used entries past the limit and waits for another holder`() {
        // Two entries of 8 bytes each are written under a 1 GiB limit, then the cache is closed.
        val (old, new) = LocalDiskCache(dir, configuration(1 shl 30)).open().use { cache ->
            listOf("old", "new").map { key -> cache.get(key, false) { it.resolve("data").writeText("12345678") }.directory }
        }
        // Backdating old makes it least recently used, so reopening with a 10 byte limit evicts it
        // and keeps new.
        old.setLastModifiedTime(FileTime.fromMillis(0))
        LocalDiskCache(dir, configuration(10)).open().use {
            assertFalse(old.exists())
            assertTrue(new.exists())
            // While the first holder keeps the cache open, a second open gives up after 200 ms.
            assertThrows<TimeoutException> { LocalDiskCache(dir, configuration(10)).open(Duration.ofMillis(200)) }
        }
        // Once the holder has closed, opening succeeds again.
        LocalDiskCache(dir, configuration(10)).open().close()
    }

    @Test
    fun `an injected task version changes the cache key`() {
        TestContext(dir).use { context ->
            fun misses(): Set<CachedBuildTask<*>> = BuildSystem(Greeting(context)).run { execute(dir); cacheMisses }
            // The first build misses the cache and the second hits it.
            assertEquals(1, misses().size)
            assertEquals(0, misses().size)
            // Setting this property, keyed by the task's canonical class name, changes the cache
            // key, so the next build misses again; it is cleared in finally so later builds see no
            // injected version.
            val property = "hydraulic.factory.injectedVersion.${Greeting::class.java.canonicalName}"
            System.setProperty(property, "2")
            try {
                assertEquals(1, misses().size)
            } finally {
                System.clearProperty(property)
            }
        }
    }

    @Test
    fun `an attached directory task edits its own entry`() {
        val attached = dir.resolve("sources").createDirectories()
        TestContext(dir).use { context ->
            val first = BuildSystem(Counter(context, attached)).execute(dir) as Path
            val second = BuildSystem(Counter(context, attached)).execute(dir) as Path
            // Both runs edit the same entry, so the count reaches 2 and cache/entries holds one
            // entry.
            assertEquals(first, second)
            assertEquals("2", second.resolve("count").readText())
            assertEquals(1, dir.resolve("cache/entries").listDirectoryEntries().size)
        }
    }
}
