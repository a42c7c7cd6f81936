package hydraulic.factory.builds

import hydraulic.factory.tasks.cached.CachedBuildTask

/** The list item for a task that missed the cache. */
internal class BuildSystemApplicationMakeCacheMissClosure(private val task: CachedBuildTask<*>) {
    /**
     * Gives "display name (cli name)", for example "Archive (archive)".
     */
    override fun toString(): String {
        return task.taskDisplayName + " (" + task.cliName + ")"
    }
}
