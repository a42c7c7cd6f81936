package hydraulic.factory.tasks

import hydraulic.app.printables.PrintUtils
import hydraulic.factory.builds.BuildContext
import hydraulic.shell.Shell
import java.nio.file.Path
import java.util.UUID

/**
 * Represents an attached directory to be fed to a Shell, with a cache key
 * stored as an xattr on the directory and passed to the disk cache via edit().
 */
abstract class AttachedDirectoryBuildTask(
    protected open val buildContext: BuildContext,
    protected val attachedDirectory: Path
) : BuildTaskWithResult<Path> {

    private lateinit var _result: Path

    init {
        require(attachedDirectory.isAbsolute)
    }

    override fun build(shell: Shell) {
        _result = buildContext.cache.edit(keyForRoot(shell)) { entry ->
            with(shell) {
                cd(entry)
                editCacheEntry(shell)
            }
        }.directory
    }

    abstract fun editCacheEntry(shell: Shell)

    override val result: Path
        get() = _result

    private fun keyForRoot(shell: Shell): String {
        val marker = (try {
            shell.xattr(attachedDirectory, "cache-key") ?: UUID.randomUUID().toString().apply {
                shell.xattr(
                    attachedDirectory,
                    "cache-key",
                    this
                )
            }
        } catch(e: Exception) {
            PrintUtils.warnOnce("Unable to read/set xattr on source root: ${e.message}")
            attachedDirectory.toString()
        })

        return "${shell::class.java.simpleName}:${marker}"
    }
}
