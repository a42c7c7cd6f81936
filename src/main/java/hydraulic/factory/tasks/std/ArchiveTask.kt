/*
 * Archives the output of another build task into a file named fileName, as a cached task. The
 * input path comes from a Gettable input, or from a task result that is a Path or a Gettable, and
 * loadFrom finds the archive by name inside a cache entry.
 */
package hydraulic.factory.tasks.std

import hydraulic.factory.builds.BuildContext
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.BuildTaskWithResult
import hydraulic.factory.tasks.Gettable
import hydraulic.factory.tasks.cached.CachedBuildTask
import hydraulic.shell.Shell
import hydraulic.utils.grabbag.unreachable
import java.nio.file.Path

class ArchiveTask<T : BuildTask>(
    buildContext: BuildContext,
    val input: T,
    val fileName: String,
    val compressionLevel: Shell.CompressionLevel = Shell.CompressionLevel.STANDARD,
) : CachedBuildTask<Path>(buildContext, 3) {
    init {
        // Rejects at construction any input build() could not turn into a path, so build's else
        // branch cannot be reached.
        require(input is Gettable || input is BuildTaskWithResult<*>)
    }

    override val cacheKey: String get() = "Archiving inputs to $fileName"

    override fun build(shell: Shell) {
        val input = when (input) {
            is Gettable -> input.pathToGet
            is BuildTaskWithResult<*> -> {
                // A result that is neither a Path nor a Gettable only fails here, at build time,
                // because the constructor cannot see the result.
                when (val result = input.result) {
                    is Path -> result
                    is Gettable -> result.pathToGet
                    else -> throw IllegalArgumentException("Cannot archive a task with result of type ${result::class.qualifiedName}")
                }
            }
            else -> unreachable()
        }
        shell.archive(input, fileName, compressionLevel)
    }

    /**
     * The archive is expected directly inside the cache entry, under the same fileName.
     */
    override fun loadFrom(cacheEntry: Path): Path = cacheEntry.resolve(fileName)
}
