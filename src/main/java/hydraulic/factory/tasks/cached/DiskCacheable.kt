/*
 * Pairs a cache key and version with building a value and loading it from a cache entry path.
 */
package hydraulic.factory.tasks.cached

import hydraulic.shell.Shell
import java.nio.file.Path

interface DiskCacheable<T : Any> {
    val cacheKey: String
    val version: Int
    @Throws(Exception::class)
    fun loadFrom(cacheEntry: Path): T
    @Throws(Exception::class)
    fun build(shell: Shell)
}
