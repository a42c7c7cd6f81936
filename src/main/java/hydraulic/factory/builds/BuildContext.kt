package hydraulic.factory.builds

import hydraulic.diskcache.DiskCache
import hydraulic.factory.tasks.BuildTask
import java.nio.file.Path

interface BuildContext {
    fun taskByNameOrNull(name: String): BuildTask?

    fun taskByName(name: String): BuildTask =
        taskByNameOrNull(name) ?: throw UnknownTaskException(name)

    /* Resolves a path under the [originDirectory] to a [ResolutionResult].
     * @param originTask If the resolved path is under a task's directory, and that task equals [originTask],
     * the result carries no task, claiming the path refers to nothing task-related.
     *
     * Makes use of CLI name of [originTask], as the meaning of paths like "foo/" depends on which task files it's
     * made relative to.
     */
    fun resolvePath(originTask: BuildTask?, path: String): ResolutionResult {
        val cliName = if (!path.startsWith(configOriginPathPrefixToken)) {
            originTask?.cliName ?: "."
        } else {
            "."
        }
        val candidatePath = originDirectory
            .resolve(cliName)
            .resolve(path.removePrefix(configOriginPathPrefixToken))
            .normalize()

        if (!candidatePath.startsWith(originDirectory)) {
            // Candidate lies outside the origin directory - may be valid, but not task-related
            return ResolutionResult(candidatePath, null, null)
        }
        val relativeCandidate = originDirectory.relativize(candidatePath)

        if (relativeCandidate.nameCount == 0) {
            // Points to the origin directory itself
            return ResolutionResult(originDirectory, null, null)
        }

        check(!relativeCandidate.isAbsolute)

        val components = relativeCandidate.toList()
        var pathInTask: String? = null
        var matchedTask: BuildTask? = null
        var lastTaskNameComponentIndex = -1
        buildString {
            for ((index, component) in components.withIndex()) {
                if (isNotBlank()) append('/')
                append(component)
                matchedTask = taskByNameOrNull(this@buildString.toString())
                    ?: taskByNameOrNull("${this@buildString}/")
                if (matchedTask != null) {
                    lastTaskNameComponentIndex = index
                    break
                }
            }
        }

        if (originTask != null && matchedTask?.cliName == originTask.cliName) {
            // If the path refers to another part of the task's own directory, we'll just falsely claim this path
            // doesn't refer to anything task-related at all, because whatever we return will always be relative anyway
            return ResolutionResult(candidatePath, null, null)
        }

        if (matchedTask != null) {
            check(lastTaskNameComponentIndex != -1)
            pathInTask = components.drop(lastTaskNameComponentIndex + 1).joinToString("/")
        }
        return ResolutionResult(candidatePath, matchedTask, pathInTask)
    }

    /**
     * The source code base directory that relative file paths are resolved against.
     */
    val originDirectory: Path

    val cache: DiskCache

    data class ResolutionResult(
        val result: Path,
        val task: BuildTask?,
        val pathInTask: String?,
    )

    val buildToolName: String
        get() = "Hydraulic Factory"

    val configOriginPathPrefixToken: String
        get() = "ORIGIN/"

    open fun isAvailable(task: BuildTask): Boolean =
        task.taskUnavailability == null
}
