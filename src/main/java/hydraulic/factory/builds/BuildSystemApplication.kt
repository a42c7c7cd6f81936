/*
 * Defines a picocli command-line base class that resolves a task name from a build configuration
 * into a BuildSystem and then either prints that task's dependency tree or runs it and copies its
 * results to an output directory. Subclasses supply invokableTasks, which are indexed lazily by
 * every slash-separated prefix of their cliName, so a short name can select one task or a group of
 * per-machine variants. Options parsed by picocli are copied into each BuildSystem when it is
 * constructed. Build failures are translated into UserError where the cause is a user mistake. The
 * disk cache opens lazily and is closed only if it was actually opened.
 */
package hydraulic.factory.builds

import hydraulic.app.Application
import hydraulic.app.printables.PrintUtils
import hydraulic.diskcache.DiskCache
import hydraulic.diskcache.LocalDiskCache
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.BuildTaskWithResult
import hydraulic.factory.tasks.Gettable
import hydraulic.factory.tasks.impl.BuildTaskInternalData
import hydraulic.kotlin.utils.text.bulletedList
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError
import hydraulic.utils.grabbag.ExecutedOnceAssertion
import java.io.IOException
import java.nio.file.Path
import java.time.Duration
import java.util.ResourceBundle
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeoutException
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger
import picocli.CommandLine

/**
 * Base class for command line applications that run the tasks of a build configuration file.
 */
@CommandLine.Command(name = "build-system")
abstract class BuildSystemApplication : Application {
    /**
     * Passed both to each BuildSystem and to task.description(); null unless a subclass overrides
     * it.
     */
    protected open val translations: ResourceBundle? = null

    @CommandLine.Option(
        names = ["-f", "--file"],
        description = ["The build configuration file."],
        paramLabel = "FILE"
    )
    /**
     * When left null, buildFilePathOrDefault falls back to defaultBuildFileName, resolved against
     * the working directory.
     */
    private var buildFilePath: Path? = null

    @CommandLine.Option(
        names = ["--untrusted"],
        description = [
            "Set this if the build configuration file (-f) comes from an untrusted source. It will disable any " +
                "features that " +
                "might allow arbitrary code execution, like hashbang includes."
        ],
        hidden = true
    )
    var untrustedBuildFile: Boolean = false

    @CommandLine.Option(
        names = ["--parallelism"],
        description = ["How many tasks to run in parallel at once."],
        paramLabel = "4",
        defaultValue = "4"
    )
    /**
     * The -1 initializer is replaced by picocli's defaultValue of 4 when options are parsed;
     * systemForTask copies the value into every BuildSystem it creates.
     */
    open var parallelism: Int = -1

    @CommandLine.Option(
        names = ["--assert-no-cache-misses"],
        description = [
            "An internal flag used to assert that the cache was fully hit during a build i.e. there is no non-determinism."
        ],
        hidden = true
    )
    /**
     * Checked only after make() has finished executing; error() throws IllegalStateException
     * inside make's try, so it reaches handleBuildSystemException and is rethrown unchanged by its
     * else branch.
     */
    var assertNoCacheMisses: Boolean = false

    @CommandLine.Option(
        names = ["--shutdown-timeout"],
        description = ["An internal flag used to specify how long to wait for shutdown of the worker pool if there's a build failure."],
        hidden = true
    )
    var shutdownTimeout: Duration = Duration.ofSeconds(5)

    @CommandLine.Mixin
    var cacheOptions: LocalDiskCache.Configuration = LocalDiskCache.Configuration()

    private val guardForInitialization = ExecutedOnceAssertion()

    /**
     * Building the index evaluates invokableTasks; if that evaluation reads initializedBuild
     * again, the reentrant lazy initializer runs a second time and the guard fails with the
     * message below instead of recursing.
     */
    private val initializedBuild: InitializedBuild by lazy {
        guardForInitialization.checkHappensOnce(
            "Build initialization loop: you are trying to access information about the build graph" +
                    " whilst it's being initialized. Try delaying this access until execution time."
        )
        InitializedBuild()
    }

    protected val diskCache: DiskCache by lazy {
        try {
            // The threshold is 1024 * 1024 * 1024 = 1,073,741,824 bytes, and it is checked before
            // any file under pathToCache is opened.
            UserError.verify(cacheOptions.maxSize >= 1024L * 1024 * 1024, "Conveyor requires at least 1GB allocated to the cache to work.")
            LocalDiskCache(pathToCache, cacheOptions).open().also {
                Logger.info(BuildSystemApplicationDiskCacheClosure(this@BuildSystemApplication))
                // The flag is set only after open() succeeds, so close() never forces this lazy
                // block to run just to close the cache again.
                diskCacheWasInitialized = true
            }
        } catch (e: TimeoutException) {
            // A TimeoutException from open() is reported as another process holding the same
            // cache.
            throw UserError(
                "Another instance is running with the same disk cache. This is not presently supported. [${e.message}]"
            )
        } catch (e: DiskCache.CacheNoLongerFitsException) {
            throw UserError(e)
        }
    }
    private var diskCacheWasInitialized = false

    /**
     * StandardBuildContext reads diskCache during construction, so the first access to
     * buildContext also opens the cache.
     */
    open val buildContext: BuildContext by lazy { StandardBuildContext() }

    @VisibleForTesting
    internal var getException: Exception? = null

    /**
     * The only source for nameToTasks, and therefore for every name that make and
     * task-dependencies accept.
     */
    protected abstract val invokableTasks: Set<BuildTask>

    protected open val defaultBuildFileName: String get() = "build.conf"

    protected val buildFilePathOrDefault: Path get() = buildFilePath ?: Path.of(defaultBuildFileName)

    /**
     * Skipping diskCache when the flag is false avoids triggering its lazy initializer during
     * shutdown.
     */
    override fun close() {
        if (diskCacheWasInitialized)
            diskCache.close()
        super<Application>.close()
    }

    /**
     * Returns null after printing an error, and callers turn null into exit code 2.
     */
    private fun systemForTaskName(taskName: String, rerunTasks: List<String>): BuildSystem? {
        val tasksForName = initializedBuild.nameToTasks[taskName]
        return if (tasksForName == null) {
            PrintUtils.printError("Task $taskName not recognized.")
            showInvokableTasks()
            null
        } else if (tasksForName.size == 1) {
            systemForTask(tasksForName[0], rerunTasks)
        } else {
            // If there's more than one alternative, the user has to pick one by specifying the machines.
            val machineSuffixes = tasksForName.map { it.cliName }.toSet()
            // If two tasks share the same cliName, the set is smaller than the list and no
            // per-machine split is possible.
            if (machineSuffixes.size != tasksForName.size) {
                // Build configuration error.
                PrintUtils.printError("Task $taskName is ambiguous. Try specifying e.g. -Kapp.machines=mac.amd64")
                null
            } else {
                // For taskName "app" and cliNames "app/mac.amd64" and "app/linux.amd64", the keys
                // become "mac.amd64" and "linux.amd64". If a task's cliName is exactly "app",
                // removePrefix leaves it unchanged and the first check fails.
                val remapped = tasksForName.associateBy { task ->
                    task.cliName.removePrefix("$taskName/").also {
                        check(it != task.cliName) {
                            "Task with cliName '${task.cliName}' overlaps with other task cliNames (${tasksForName.joinToString(
                                ", ", transform = BuildSystemApplicationSystemForTaskNameCliNameClosure
                            )})."
                        }
                        // A cliName such as "app/" is indexed under "app" and strips to an empty
                        // key, which this check rejects.
                        check(it.isNotEmpty()) {
                            "Invalid task cliName: '${task.cliName}' (can't end with '/')."
                        }
                    }
                }
                // Each key becomes the name of the entry that MultiOutputBuildTask.build copies
                // that task's output to.
                val task = MultiOutputBuildTask(remapped)
                systemForTask(task, rerunTasks)
            }
        }
    }

    /**
     * Elapsed time is traced on both paths: on success, and on failure just before the exception
     * is rethrown.
     */
    protected open fun systemForTask(task: BuildTask, rerunTasks: List<String>): BuildSystem {
        // Traces how long construction took, also when it fails.
        val message = "Constructing build system"
        val startTime = System.nanoTime()
        val system = try {
            BuildSystem(task, translations, shutdownTimeout)
        } catch (e: Throwable) {
            val elapsedMsec = (System.nanoTime() - startTime) / 1000000
            if (elapsedMsec >= 0)
                org.tinylog.Logger.trace(
                    BuildSystemTraceElapsedClosure("$message [finished, took $elapsedMsec msec]")
                )
            throw e
        }
        val elapsedMsec = (System.nanoTime() - startTime) / 1000000
        if (elapsedMsec >= 0)
            org.tinylog.Logger.trace(
                BuildSystemTraceElapsedClosure("$message [finished, took $elapsedMsec msec]")
            )
        // These settings are applied after the constructor returns, so BuildSystem's constructor
        // does not see them.
        return system.also {
            it.rerunTasks = rerunTasks
            it.parallelism = parallelism
            it.progress = this.progressTracker
        }
    }

    /**
     * Wraps the tasks in a root task that does no work, so a single BuildSystem covers all of
     * them.
     */
    protected fun systemForTasks(tasks: List<BuildTask>, rerunTasks: List<String>): BuildSystem {
        return systemForTask(AggregatingBuildTask(tasks), rerunTasks)
    }

    @CommandLine.Command(
        name = "task-dependencies",
        helpCommand = true,
        description = ["Renders the dependency tree of the specified task to the console."]
    )
    /**
     * A blank name lists the tasks and returns 0. An unknown or ambiguous name returns 2.
     */
    fun taskDependencies(@CommandLine.Parameters(
        description = ["The task to show."],
        paramLabel = "TASK",
        defaultValue = ""
    ) taskName: String): Int {
        if (taskName.isBlank()) {
            showInvokableTasks()
            return 0
        }
        val system = systemForTaskName(taskName, emptyList()) ?: return 2
        // An unavailable task is reported as a user error.
        try {
            println(system.drawDependencyTree())
            return 0
        } catch (e: Throwable) {
            // UserError passes through unchanged, TaskUnavailable is wrapped as a UserError, and
            // every other throwable is rethrown as is.
            if (e is UserError)
                throw e
            if (e is BuildSystem.TaskUnavailable)
                throw UserError(e)
            throw e
        }
    }

    @CommandLine.Command(
        name = "make",
        mixinStandardHelpOptions = true,
        description = ["Place the task's results in the output directory."],
        usageHelpAutoWidth = true
    )
    fun make(
        @CommandLine.Parameters(
            description = ["The task name to run and get. If no task is specified, a list of available tasks is shown."],
            paramLabel = "TASK",
            defaultValue = ""
        ) taskName: String,
        @CommandLine.Option(
            names = ["-o", "--output-dir"],
            description = ["The directory to place the results, relative to the directory where the build file is located.",
                "If not specified, `\${DEFAULT-VALUE}` is used."],
            paramLabel = "DIR",
            defaultValue = "./output"
        ) outputDirectory: Path,
        @CommandLine.Mixin pullingOptions: PullingOptions,
        @CommandLine.Mixin rerunOption: RerunOption,
    ): Int {
        if (taskName.isBlank()) {
            showInvokableTasks()
            return 0
        }
        // When --rerun is absent, tasks is null and no forced reruns are requested.
        val system = systemForTaskName(taskName, rerunOption.tasks ?: listOf())
            ?: return 2
        Logger.debug(BuildSystemApplicationMakeClosure)
        try {
            system.executeAndGet(outputDirectory, pullingOptions.overwriteMode)
            if (assertNoCacheMisses && system.cacheMisses.isNotEmpty()) {
                error("Cache misses occurred:\n${system.cacheMisses.bulletedList { BuildSystemApplicationMakeCacheMissClosure(it) }}")
            }
            return 0
        } catch (e: BuildSystem.CouldNotProbeOutputPath) {
            // This catch must stay above the general Exception catch, otherwise that catch would
            // swallow it.
            throw UserError(e.message!! + " Try again with --overwrite=HARD_REPLACE to delete it.")
        } catch (e: Exception) {
            handleBuildSystemException(e)
            // Reached only if an override returns normally, because every branch of the base
            // handler throws.
            return 1
        }
    }

    protected open fun handleBuildSystemException(exception: Exception) {
        // Unwraps an ExecutionException to its cause, which is assumed to be non-null.
        val e = if (exception is ExecutionException) exception.cause!! else exception
        when (e) {
            is BuildSystem.TaskUnavailable ->
                throw UserError(e.message!!)
            is BuildSystem.TaskFailure ->
                // Understand common non-developer failure modes.
                if (e.cause is IOException)
                    // An IOException cause is treated as an environment problem, so it is shown as
                    // a user error with the cause attached.
                    throw UserError(e.message!!, e.cause)
                else
                    throw e
            is BuildSystem.OutputPathWasChanged, is BuildSystem.OutputPathExists ->
                throw UserError(
                    e.message!! + "\nPass --overwrite to replace new files whilst leaving old files behind."
                )
            else -> throw e
        }
    }

    protected fun showInvokableTasks() {
        // Every unambiguous prefix is listed, so a lone task "app/mac" appears both as "app" and
        // as "app/mac". Tasks whose description is null are left out.
        val namesToTasks: List<Pair<String, BuildTask>> = initializedBuild.unambiguousNamesToTask.toList()
            .sortedWith(BuildSystemApplicationShowInvokableTasksSortedByNameClosure())
        val namesToDescriptions = namesToTasks.mapNotNull { (name, task) ->
            task.description(translations)?.let { Pair(name, it) }
        }

        PrintUtils.printInfo(
            "Invokable tasks in ${buildFilePathOrDefault.fileName}:\n" +
                namesToDescriptions.bulletedList { BuildSystemApplicationShowInvokableTasksClosure(it) }
        )

        // Each ambiguous name is shown with the description of its first task; names whose first
        // task has no description are dropped.
        val ambiguousTasks = initializedBuild.nameToTasks.filterValues { it.size > 1 }.mapNotNull { (name, tasks) ->
            tasks.first().description(translations)?.let { name to it }
        }.sortedWith(BuildSystemApplicationShowInvokableTasksSortedByNameClosure())

        if (ambiguousTasks.isNotEmpty())
            PrintUtils.printInfo(
                "Ambiguous tasks in ${buildFilePathOrDefault.fileName} (try specifying -Kapp.machines):\n" +
                    ambiguousTasks.bulletedList { BuildSystemApplicationShowInvokableTasksClosure(it) }
            )
    }

    /** A root task that depends on all the given tasks. */
    protected inner class AggregatingBuildTask(val tasks: List<BuildTask>) : BuildTask {
        /**
         * build() is empty because the task exists only to make the listed tasks dependencies of
         * one root.
         */
        override val taskDependencies: TaskDependencies = TaskDependencies(tasks)

        override val taskDisplayName: String = "Root task"

        override val cliName: String = "root"

        override fun build(shell: Shell) {}
    }

    private inner class MultiOutputBuildTask(val tasks: Map<String, BuildTask>) : BuildTask {
        override val taskDependencies: TaskDependencies = TaskDependencies(tasks.values.toList())

        override val taskDisplayName: String = "Root task"

        override val cliName: String = "root"

        override fun build(shell: Shell) {
            with(shell) {
                for ((name, task) in tasks) {
                    // The path comes from a Gettable task, or from a result that is Gettable or a
                    // Path. Any other task is skipped without copying anything.
                    val path = when (task) {
                        is Gettable -> task.pathToGet
                        is BuildTaskWithResult<*> -> when (val result = task.result) {
                            is Gettable -> result.pathToGet
                            is Path -> result
                            else -> null
                        }
                        else -> null
                    } ?: continue
                    // Copies into dir() under the key produced by systemForTaskName, for example
                    // "mac.amd64".
                    cp(path, dir() / name)
                }
            }
        }
    }

    class PullingOptions {
        @CommandLine.Option(
            names = ["--overwrite"],
            description = [
                "What to do if the output directory already exists.",
                "SAFE_REPLACE: Delete --output-dir and replace with build results only if the directory contents weren't changed.  [default]",
                "HARD_REPLACE: Copy build results over the top of the --output-dir.  [default if no parameter]",
                "STOP: Stop with an error if the --output-dir exists."
            ],
            arity = "0..1",
            paramLabel = "SAFE_REPLACE|HARD_REPLACE|STOP",
            defaultValue = "SAFE_REPLACE",
            fallbackValue = "HARD_REPLACE",
        )
        /**
         * picocli fills this in: SAFE_REPLACE when --overwrite is absent, HARD_REPLACE when
         * --overwrite is given with no value.
         */
        lateinit var overwriteMode: BuildSystem.OverwriteMode
    }

    class RerunOption {
        @CommandLine.Option(
            names = ["--rerun"],
            description = [
                "Force tasks to rerun even if cached: 'all' means everything, 'local' means re-run everything except downloads, " +
                        "and anything else is substring matched against the name of the task case insensitively. --rerun on its own " +
                        "implies local."
            ],
            arity = "0..1",
            paramLabel = "local|all|<task-name-fragment>",
            split = ",",
            fallbackValue = "local"
        )
        /**
         * For example, "--rerun a,b" yields ["a", "b"] and a bare "--rerun" yields ["local"].
         */
        var tasks: List<String>? = null
    }

    private inner class InitializedBuild {
        /**
         * Every prefix of a cliName maps to its task. For example, "app/mac.amd64" is added under
         * both "app" and "app/mac.amd64", and tasks that share a prefix accumulate in one list.
         */
        val nameToTasks: Map<String, List<BuildTask>> = buildMap<String, List<BuildTask>> {
            for (task in invokableTasks) {
                for (name in task.cliNamePrefixes()) {
                    this[name] = getOrDefault(name, listOf()).toMutableList().also { it.add(task) }
                }
            }
        }

        /**
         * Keeps only the names that resolve to exactly one task.
         */
        val unambiguousNamesToTask: Map<String, BuildTask> = nameToTasks.mapNotNull { (name, tasks) ->
            name to (tasks.singleOrNull() ?: return@mapNotNull null)
        }.toMap()

        /**
         * The left operand prefix is read before also() appends to it. For "a/b/c" this yields
         * "a", then "a/b", then "a/b/c".
         */
        private fun BuildTask.cliNamePrefixes(): List<String> = cliName.split("/").run {
            var prefix = ""
            map {
                prefix + it
                    .also { prefix += "$it/" }
            }
        }
    }

    private inner class StandardBuildContext : BuildContext {
        /**
         * Uses the directory that contains the build file, or "." when the normalized absolute
         * path has no parent.
         */
        override val originDirectory: Path =
            (buildFilePathOrDefault.toAbsolutePath().normalize().parent ?: Path.of("."))

        /**
         * Only an exact cliName resolves. A name that is merely an unambiguous prefix, such as
         * "app" for a lone "app/mac", returns null at the end of the method.
         */
        override fun taskByNameOrNull(name: String): BuildTask? {
            val task = initializedBuild.unambiguousNamesToTask[name] ?: return null
            if (task.cliName == name)
                return task
            // Otherwise the name is only a prefix of the task's cliName.
            val cliName = task.cliName
            val startsWith = cliName.startsWith(name)
            check(startsWith) { "Assertion failed\n" +
                    "check(task.cliName.startsWith(name))\n" +
                    "      |    |       |          |\n" +
                    "      |    |       |          $name\n" +
                    "      |    |       $startsWith\n" +
                    "      |    $cliName\n" +
                    "      $task"
            }
            return null
        }

        /**
         * Initialized when the context is constructed, which forces the lazy disk cache to open.
         */
        override val cache: DiskCache = diskCache

        /**
         * A task counts as available only when calculatedUnavailability() returns null.
         */
        override fun isAvailable(task: BuildTask): Boolean =
            with(BuildTaskInternalData) { task.calculatedUnavailability() } == null
    }
}
