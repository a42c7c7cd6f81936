/*
 * Builds the dependency graph of one root task, marks the tasks that are unavailable, then runs
 * the rest in dependency order. It runs them either serially on the caller's thread or on a fixed
 * thread pool, and stores each task's result in an identity map keyed by task. copyUnavailability
 * must run before querying, drawing or scheduling, and findReadyTasks drives both schedulers by
 * reading the result map. A cached task's key combines its own key with summaries of its
 * dependencies. executeAndGet wraps the single allowed execute call: it guards the output
 * directory, copies the result into it and marks it so a later run can detect edits.
 */
package hydraulic.factory.builds

import com.github.ajalt.mordant.terminal.Terminal
import hydraulic.app.printables.GrabConsoleToken
import hydraulic.app.printables.PrettyPrintable
import hydraulic.app.printables.PrintUtils
import hydraulic.app.printables.ReleaseConsoleToken
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.BuildTaskWithResult
import hydraulic.factory.tasks.Gettable
import hydraulic.factory.tasks.cached.CachedBuildTask
import hydraulic.kotlin.utils.text.bulletedList
import hydraulic.kotlin.utils.text.joinToLines
import hydraulic.progress.IgnoreProgress
import hydraulic.progress.MultiProgressTracker
import hydraulic.progress.ProgressReport
import hydraulic.shell.Shell
import hydraulic.types.progress.Progress
import hydraulic.utils.concurrency.Threading
import hydraulic.utils.error.UserError
import java.io.PrintStream
import java.nio.file.Path
import java.time.Duration
import java.util.Collections
import java.util.IdentityHashMap
import java.util.LinkedList
import java.util.ResourceBundle
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlin.io.path.exists
import kotlin.io.path.listDirectoryEntries
import org.barfuin.texttree.api.DefaultNode
import org.barfuin.texttree.api.TextTree
import org.barfuin.texttree.api.TreeOptions
import org.barfuin.texttree.api.style.TreeStyles
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.Level
import org.tinylog.kotlin.Logger

/**
 * The mark name used by both modifiedSinceMark and mark, so a SAFE_REPLACE run can find the mark
 * left by the previous run.
 */
private const val FACTORY_OUTPUT = "factory-output"

/**
 * This class handles the task graph and execution, as well as result collection and presentation.
 */
class BuildSystem(
    val taskToBuild: BuildTask,
    internal val translations: ResourceBundle? = null,
    private val shutdownTimeout: Duration = Duration.ofSeconds(5)
) {

    /**
     * Tasks to rerun even if cached. "all" reruns every cached task, "local" reruns cached tasks that don't download
     * from the network, and any other entry reruns the tasks whose CLI name starts with it.
     */
    var rerunTasks = emptyList<String>()

    /**
     * Built eagerly in the constructor, so the whole graph below taskToBuild exists before any
     * query, drawing or execution.
     */
    private val taskGraph: TaskGraph.Node<BuildNode> =
        TaskGraph(taskToBuild).root.map(BuildSystemTaskGraphClosure)

    /**
     * Makes copyUnavailability walk the graph only once per instance.
     */
    private var checkedForUnavailability = false
    /**
     * Keyed by identity, so two distinct but equal task objects keep separate results. A key
     * holding null still counts as done, because readiness checks use `in`, not the value.
     */
    private val tasksToResults = IdentityHashMap<BuildTask, Any?>()
    /**
     * Assigned only inside execute. The finally block there checks isInitialized because an
     * unavailable root throws before this is set.
     */
    private lateinit var overallBuildTracker: MultiProgressTracker
    var progress: Progress.Consumer = IgnoreProgress
    /**
     * Becomes true as soon as execute starts and is never reset, so a second execute call fails
     * its check.
     */
    private var executed = false
    private lateinit var outputDirectory: Path

    /**
     * Synchronized because worker threads of the parallel scheduler add to it concurrently.
     */
    private val _cacheMisses = Collections.synchronizedSet(mutableSetOf<CachedBuildTask<*>>())

    /**
     * Returns a set of all [CachedBuildTask]s that freshly ran and missed the cache instead of using a cached result.
     * Can only be called after [BuildSystem.execute] has finished.
     */
    val cacheMisses: Set<CachedBuildTask<*>>
        get() {
            check(executed)
            return _cacheMisses
        }


    /**
     * Returns a subset of all tasks in this [BuildSystem] for which [T] is assignable. For example:
     *
     * ```kotlin
     * // Get all tasks that implement the Get interface:
     * queryTasksOfType<Get>()
     * ```
     */
    inline fun <reified T : BuildTask> queryTasksOfType(): GraphQueryResult<T> = queryTasksOfType(T::class.java)
    /**
     * Returns a subset of all tasks in this [BuildSystem] for which [type] is assignable. For example:
     *
     * ```kotlin
     * // Get all tasks that implement the Get interface:
     * queryTasksOfType(Get::class.java)
     * ```
     */
    fun <T: BuildTask> queryTasksOfType(type: Class<out T>): GraphQueryResult<T> {
        // Unavailability must be copied first so that each TaskResult carries it.
        copyUnavailability()

        // The identity map collapses a task reached along several paths of the graph into one
        // result.
        val filteredTasks = IdentityHashMap<BuildTask, GraphQueryResult.TaskResult<T>>()

        @Suppress("UNCHECKED_CAST")
        taskGraph.forEach(BuildSystemQueryTasksOfTypeClosure(type, filteredTasks as IdentityHashMap<BuildTask, Any>))

        return GraphQueryResult(filteredTasks.values.toSet())
    }

    class GraphQueryResult<T : BuildTask>(val results: Set<TaskResult<T>>) {
        class TaskResult<T : BuildTask>(val task: T, val availability: BuildTask.Unavailable?) {
            override fun equals(other: Any?): Boolean = task == other
            override fun hashCode(): Int = task.hashCode()
            override fun toString(): String = task.toString()
        }
    }

    @Throws(TaskUnavailable::class)
    fun drawDependencyTree(): PrettyPrintable = DependencyTree()

    @VisibleForTesting
    inner class DependencyTree : PrettyPrintable {
        @VisibleForTesting
        internal fun draw(ansiColors: Boolean): String {
            copyUnavailability()
            val (root, numTasks) = dependencyTreeToANSITree(fancy = ansiColors)

            val options = TreeOptions().also { it.setStyle(TreeStyles.UNICODE_ROUNDED) }
            val renderedTree = TextTree.newInstance(options).render(root)

            return "$renderedTree${System.lineSeparator()}$numTasks unique tasks."
        }

        override fun print(terminal: Terminal, stream: PrintStream) {
            stream.print(draw(ansiColors = PrintUtils.getFancy(terminal)))
        }

        override fun toString(): String {
            // If we're not printing to a terminal, disable fancy extended ASCII
            return draw(ansiColors = false)
        }
    }

    /**
     * Returns the tree root, the number of distinct tasks and the number of distinct unavailable
     * tasks. Callers use the counts for the summary line and the progress total.
     */
    private fun dependencyTreeToANSITree(fancy: Boolean): Triple<DefaultNode, Int, Int> {
        // Breadth-first walk over the converted tree, visiting every node
        fun iterate(root: TaskGraph.Node<ASCIITreeNode>, visit: (ASCIITreeNode) -> Unit) {
            // Breadth-first walk. A task shared by several parents appears once per path, so visit
            // runs for each occurrence.
            val queue = LinkedList<ASCIITreeNode>()
            queue.add(root.content)
            while (queue.isNotEmpty()) {
                val n = queue.pop()
                visit(n)
                @Suppress("UNCHECKED_CAST")
                queue.addAll(n.children as List<ASCIITreeNode>)
            }
        }

        // The map hands each node its already converted children. Children are sorted ascending by
        // subtree size, so smaller subtrees print first.
        val nodes = taskGraph.map { taskNode: TaskGraph.Node<BuildNode>, convertedChildren: List<ASCIITreeNode> ->
            val task = taskNode.content.task
            val node = ASCIITreeNode(this, fancy, task.taskDisplayName, taskNode)
            node.setChildren(convertedChildren.sortedWith(BuildSystemDependencyTreeToANSITreeSortedBySizeClosure()))
            node
        }
        // A mutable box that the closure can update, since a local var can't be captured by a
        // class instance.
        val numUnavailable = AtomicReference<Int?>(0)
        val seen = IdentityHashMap<BuildTask, Unit>()
        // First pass: dims unavailable nodes, drops their children and counts each unavailable
        // task once via seen.
        iterate(nodes, BuildSystemDependencyTreeToANSITreeUnavailableClosure(seen, numUnavailable))
        seen.clear()
        val unique = LinkedHashMap<BuildTask, ASCIITreeNode>()
        // Second pass: because the walk is breadth-first, the shallowest occurrence of each task
        // keeps its subtree and deeper repeats are pruned. For example, if A depends on B and C,
        // and C also depends on B, the B directly under A is kept.
        iterate(nodes, BuildSystemDependencyTreeToANSITreeRepeatsClosure(unique))
        // unique.size counts unavailable tasks too, which is why execute subtracts the third
        // value.
        return Triple(nodes.content, unique.size, numUnavailable.get()!!)
    }

    /**
     * Executes the build, returning the output of executing the task given in the constructor.
     */
    fun execute(
        outputDirectory: Path = Path.of(".")
    ): Any? {
        // One-shot: the graph results and the thread pool can't be reused.
        check(!executed)
        executed = true
        this.outputDirectory = outputDirectory
        try {
            copyUnavailability()
            // If the root itself is unavailable nothing can be built, so this fails before any
            // tracker is created.
            taskGraph.content.unavailability?.let { unavail ->
                throw TaskUnavailable(taskGraph.content.task, unavail.reason)
            }
            // The progress total excludes unavailable tasks: for example, 10 unique tasks with 2
            // unavailable give a bar of 8.
            val (_, numUnique, numUnavailable) = dependencyTreeToANSITree(fancy = false)

            overallBuildTracker = ProgressReport("Building", numUnique - numUnavailable).let { progressBar ->
                MultiProgressTracker(progress, progressBar, parallelism)
            }

            // use closes the tracker even when a scheduler throws.
            overallBuildTracker.use {
                Logger.debug { "Dependency tree:\n${drawDependencyTree()}" }

                // With parallelism 1 every task runs on the caller's thread with tracker slot 0.
                if (parallelism == 1) {
                    serialScheduler()
                } else {
                    parallelScheduler()
                }
            }

            // Fails if scheduling ended without the root being built.
            check(taskGraph.content.task in tasksToResults)
            return tasksToResults[taskGraph.content.task]
        } finally {
            if (this::overallBuildTracker.isInitialized) {
                Logger.debug { "Ran ${overallBuildTracker.completedTasks} tasks." }
            }
            // Runs on success and failure alike, so pool threads don't outlive the call.
            threadPool.shutdown()
        }
    }

    /**
     * Fails with OutputPathExists when the output directory is non-empty and the mode is STOP, or
     * when SAFE_REPLACE finds no mark. replaceOutput becomes true only when SAFE_REPLACE confirms
     * the directory is unchanged since the last mark.
     */
    @Throws(OutputPathExists::class)
    fun executeAndGet(
        out: Path,
        overwriteMode: OverwriteMode = OverwriteMode.STOP,
        getTracker: Progress.Consumer? = null
    ) {
        Shell.at(out).use { shell ->
            val replaceOutput = if (shell.dir().exists() && shell.dir().listDirectoryEntries().isNotEmpty()) {
                when (overwriteMode) {
                    OverwriteMode.HARD_REPLACE -> false
                    OverwriteMode.STOP -> throw OutputPathExists(shell.dir())
                    // Replacement is allowed only if the directory still matches the mark set
                    // after the previous copy.
                    OverwriteMode.SAFE_REPLACE -> {
                        try {
                            val modifiedAfterBuild = shell.modifiedSinceMark(shell.dir(), FACTORY_OUTPUT, false)
                            if (modifiedAfterBuild) {
                                // Path has been changed, so output would be overwritten
                                throw OutputPathWasChanged(shell.dir())
                            } else {
                                // Path hasn't been changed
                                true
                            }
                        } catch (e: Shell.NoSuchMarkException) {
                            // No mark was set, so we can't tell if the output was changed; abort
                            throw OutputPathExists(shell.dir())
                        } catch (e: OutputPathWasChanged) {
                            // Rethrown here so the generic catch below doesn't wrap it as a probe
                            // failure.
                            throw e
                        } catch (e: Exception) {
                            // Any other failure while checking the mark is reported as an
                            // unprobeable path.
                            throw CouldNotProbeOutputPath(shell.dir(), e)
                        }
                    }
                }
            } else false

            // Tasks build inside the same directory that receives the copy. A String result is
            // printed and nothing is copied; a null result also returns early. A Gettable task's
            // pathToGet takes precedence over whatever it returned.
            val output = execute(shell.dir())

            // Print all text to stdout
            val outputPath = if (output is String) {
                println(output)
                return
            } else if (taskToBuild is Gettable) {
                taskToBuild.pathToGet
            } else if (output is Gettable) {
                output.pathToGet
            } else if (output is Path) {
                output
            } else when (output) {
                null -> return
                else -> error("Task ${taskToBuild.taskDisplayName} returned ${output::class.java} but this should have been handled already.")
            }

            // Copy output to desired output path
            val copyTracker = getTracker ?: IgnoreProgress
            // Copy progress goes to the caller's tracker, or nowhere if none was given.
            shell.trackProgressWith(copyTracker)
            shell.setLoggingLevel(Level.OFF)
            // The old tree is removed only after SAFE_REPLACE confirmed it unchanged.
            if (replaceOutput) shell.rm(shell.dir())
            shell.mkdir(shell.dir())
            shell.cp(outputPath, shell.dir())

            // Mark the output and trace how long it took
            val traceMessage = "Hashing output tree for replacement safety"
            val startNanos = System.nanoTime()
            try {
                try {
                    // Marking failures are logged, not thrown, so builds still succeed where
                    // extended attributes aren't supported. The next SAFE_REPLACE run then finds
                    // no mark and stops.
                    shell.mark(shell.dir(), FACTORY_OUTPUT, Shell.MarkType.METADATA)
                } catch (e: Exception) {
                    Logger.error(e, "Could not mark output directory with an extended attribute; VM file system?")
                }
            } catch (e: Throwable) {
                // Reached only by throwables the inner catch doesn't handle; the timing is still
                // traced before rethrowing.
                val elapsedMillis = (System.nanoTime() - startNanos) / 1000000
                if (elapsedMillis >= 0) {
                    org.tinylog.Logger.trace(BuildSystemTraceElapsedClosure("$traceMessage [finished, took $elapsedMillis msec]"))
                }
                throw e
            }
            val elapsedMillis = (System.nanoTime() - startNanos) / 1000000
            if (elapsedMillis >= 0) {
                org.tinylog.Logger.trace(BuildSystemTraceElapsedClosure("$traceMessage [finished, took $elapsedMillis msec]"))
            }
        }
    }

    /**
     * Recurses from the root. Unavailable nodes are never ready, and their dependencies aren't
     * visited through them. Unavailable dependencies count as done, so a dependent doesn't wait
     * for them. For example, if R depends on A (done) and B (unavailable), R is ready.
     */
    private fun findReadyTasks(): List<TaskGraph.Node<BuildNode>> {
        // Local to each call, so a shared dependency reached along several paths is listed only
        // once per call. It doesn't remember tasks started in earlier calls.
        val started = HashSet<BuildTask>()
        val ready = LinkedList<TaskGraph.Node<BuildNode>>()

        // A task is ready when it's available, not yet done or started, and all its available dependencies are done
        fun inner(node: TaskGraph.Node<BuildNode>) {
            val available = node.content.unavailability == null
            var dependenciesDone = true
            if (available) {
                for (dependency in node.dependencies) {
                    inner(dependency)
                    // A dependency holds back its parent only while it's available and has no
                    // stored result.
                    if (dependency.content.task !in tasksToResults && dependency.content.unavailability == null) {
                        dependenciesDone = false
                    }
                }
            }
            val done = node.content.task in tasksToResults
            if (available && dependenciesDone && !done && node.content.task !in started) {
                ready.add(node)
                started.add(node.content.task)
            }
        }

        // The root is visited last, after its dependencies, so leaves come first in the list.
        inner(taskGraph)
        return ready.toList()
    }


    /**
     * Copies task unavailability into the task graph. Only does the work once.
     */
    private fun copyUnavailability() {
        if (checkedForUnavailability) return
        taskGraph.forEach(BuildSystemCopyUnavailabilityClosure)
        checkedForUnavailability = true
    }

    ///// SERIAL SCHEDULER /////

    private fun serialScheduler() {
        // Each round runs every ready task, then recomputes the set. The loop ends when nothing is
        // ready: all tasks are done or blocked behind unavailable ones.
        while (true) {
            val readyTasks = findReadyTasks()
            if (readyTasks.isEmpty()) {
                break
            }

            Logger.debug(BuildSystemSerialSchedulerClosure(readyTasks))

            for (next in readyTasks) {
                val task = next.content.task
                // findReadyTasks never returns unavailable nodes, so this holds by construction.
                check(next.content.unavailability == null)
                val resultName = if (task is CachedBuildTask<*>) formatCacheKey(task, next) else null
                // The result is stored straight away, so the next round sees this task as done.
                tasksToResults[task] = executeTask(task, listOf(task), 0, resultName)
            }
        }
    }

    ///// PARALLEL SCHEDULER /////

    private val threadCounter = AtomicInteger(0)

    /**
     * Lazily created with the parallelism value at first use. Setting parallelism afterwards
     * doesn't resize it. The counter numbers threads from 0, matching tracker slots.
     */
    private val threadPool: ExecutorService by lazy {
        Executors.newFixedThreadPool(parallelism) { runnable -> WorkerThread(threadCounter.getAndIncrement(), runnable) }
    }

    // TODO: the "true" value is a dummy
    private val alreadyRerun = ConcurrentHashMap<String, Boolean>()

    /**
     * Keeps submitting newly ready tasks and collects one finished result per loop until nothing
     * is running or ready. Any failure interrupts the pool and is rethrown.
     */
    private fun parallelScheduler() {
        // In-flight futures by task identity. Entries leave only when their result is collected.
        val readyTasks = IdentityHashMap<BuildTask, CompletableFuture<Pair<BuildTask, Any?>>>()

        // Cache keys of scheduled tasks, so that tasks with the same key don't run at the same time.
        val cacheNames = LinkedList<Pair<String, BuildTask>>()

        @Suppress("TooGenericExceptionCaught")
        try {
            while (true) {
                // findReadyTasks skips only finished tasks, so tasks already running come back and
                // must be filtered out.
                val newTasks = findReadyTasks()
                    // Don't want to re-run tasks if they're already scheduled
                    .filter { it.content.task !in readyTasks }
                // Nothing new and nothing in flight means every reachable task is finished.
                if (newTasks.isEmpty() && readyTasks.isEmpty()) {
                    return
                }

                for (next in newTasks) {
                    val task = next.content.task

                    val name =
                        if (task is CachedBuildTask<*>) {
                            val key = formatCacheKey(task, next)
                            // Another running task shares this key, so this one is skipped. It
                            // reappears from findReadyTasks once that task finishes and its key is
                            // removed below.
                            if (cacheNames.any { it.first == key }) {
                                continue
                            }
                            cacheNames.add(key to task)
                            key
                        } else null

                    // Returns the task together with its result, so the anyOf winner identifies
                    // which entry to record.
                    val future = CompletableFuture.supplyAsync({
                        val index = (Thread.currentThread() as WorkerThread).index
                        // Workers are created only by the factory above, so the cast holds. The
                        // index must fit the tracker's parallelism slots.
                        check(index in 0 until parallelism)

                        task to executeTask(task, listOf(task), index, name)
                    }, threadPool)
                    readyTasks[task] = future
                }

                // Blocks until some in-flight task completes. get rethrows a task failure wrapped
                // in an ExecutionException, which lands in the catch below.
                val firstReady = CompletableFuture.anyOf(*readyTasks.values.toTypedArray())
                val (readyTask, result) = (firstReady.get() as Pair<BuildTask, Any?>)
                // Exactly one result is recorded per loop, even if several futures completed
                // meanwhile; the others are picked up in later loops.
                tasksToResults[readyTask] = result
                readyTasks.remove(readyTask)
                // Frees this task's cache key so a waiting task with the same key can be scheduled
                // next loop.
                val cacheNameIterator = cacheNames.iterator()
                while (cacheNameIterator.hasNext()) {
                    if (cacheNameIterator.next().second == readyTask) {
                        cacheNameIterator.remove()
                        break
                    }
                }
            }
        } catch (e: Exception) {
            Logger.debug(BuildSystemParallelSchedulerFailureClosure)

            // Interrupts running workers. The wait below then reports those that don't stop in
            // time.
            threadPool.shutdownNow()
            val timeoutSeconds = shutdownTimeout.toSeconds()
            if (!threadPool.awaitTermination(timeoutSeconds, TimeUnit.SECONDS)) {
                val stillRunningText = readyTasks.entries
                    .filter { !it.value.isDone }
                    .bulletedList(transform = BuildSystemParallelSchedulerStillRunningClosure)
                // executeTask renames a worker thread only while it runs a task, so only threads
                // caught mid-task match the prefix.
                val stacksText = Thread.getAllStackTraces()
                    .toList()
                    .filter { it.first.name.startsWith(buildWorkerThreadNamePrefix) }
                    .joinToLines(transform = BuildSystemParallelSchedulerStacksClosure)

                Logger.warn("Build tasks did not shut down cleanly within $timeoutSeconds seconds.\n$stillRunningText\n\n$stacksText")
            }
            // Rethrows the original exception, usually the ExecutionException from get.
            throw e
        }
    }

    /**
     * The index is zero-based and the thread name one-based: index 0 is named "Build task worker
     * 1".
     */
    private class WorkerThread(
        val index: Int,
        val runnable: Runnable
    ) : Thread("Build task worker ${index + 1}") {
        override fun run() {
            runnable.run()
        }
    }

    //////////

    internal class BuildNode(
        val task: BuildTask,
        var unavailability: BuildTask.Unavailable? = null
    )

    /**
     * Must be at least 1. It selects the scheduler in execute and sizes the lazily created pool.
     */
    var parallelism: Int = 1
        set(value) {
            check(value >= 1)
            field = value
        }

    /**
     * Build worker thread name prefix:
     * ```
     * Build worker: Fedora Linux
     * ```
     */
    private val buildWorkerThreadNamePrefix = "Build worker: "

    private fun <T> executeWithNamedThreadAndLogging(name: String, block: () -> T): T {
        val thread = Thread.currentThread()
        val prevName = thread.name
        thread.name = buildWorkerThreadNamePrefix + name
        try {
            @Suppress("UNCHECKED_CAST")
            return Threading.runWithLoggingScope(name, BuildSystemExecuteWithNamedThreadAndLoggingClosure(block)) as T
        } finally {
            thread.name = prevName
        }
    }

    // Returns a result if the task returns one
    private fun executeTask(
        task: BuildTask,
        taskPath: List<BuildTask>,
        index: Int,
        cacheKey: String?
    ): Any? {
        // The display name labels the thread, the logging scope and the tracker slot.
        val name = task.taskDisplayName

        // The thread is renamed for the task's duration so a failed shutdown can find its stack,
        // and restored in finally. Pool threads are reused across tasks.
        val thread = Thread.currentThread()
        val prevName = thread.name
        thread.name = buildWorkerThreadNamePrefix + name
        try {
            return Threading.runWithLoggingScope(name) {
                val taskPathText = taskPathToString(taskPath)

                // index selects the tracker slot: the worker index in parallel runs, 0 in serial
                // ones.
                val progressTracker = overallBuildTracker.startTask(index, task.taskDisplayName)

                if (task is Progress.Trackable) {
                    task.trackProgressWith(progressTracker)
                }

                // The console tokens bracket the task's console use, and the release is also
                // printed on failure.
                if (task.usesConsole) {
                    print(GrabConsoleToken)
                }

                try {
                    if (task is CachedBuildTask<*>) {

                        // Both schedulers compute a key for every cached task, so null here means
                        // a scheduling error.
                        checkNotNull(cacheKey)

                        // Forces a rerun when an entry is "all", is "local" and the task doesn't
                        // download, or is a prefix of the cliName after being lowercased.
                        var rerunThisTask = rerunTasks.any { toRerun ->
                            toRerun == "all" || (toRerun == "local" && !task.downloadsFromNetwork) ||
                                    task.cliName.startsWith(toRerun.lowercase())
                        }
                        // Each cache key is only forced to rerun once
                        if (rerunThisTask && alreadyRerun.put(cacheKey, true) != null) {
                            // put returns the previous value, so only the first task with a given
                            // key is forced. Later tasks with the same key load normally.
                            rerunThisTask = false
                        }

                        // The cached task either reuses a stored result or runs; missedCache tells
                        // which happened.
                        task.load(cacheKey, rerunThisTask)
                        if (task.missedCache) {
                            _cacheMisses += task
                        }
                    } else {
                        // Non-cached tasks build in a shell rooted at the output directory, which
                        // is created if missing.
                        Shell.at(outputDirectory).use { shell ->
                            shell.mkdir(outputDirectory)
                            shell.trackProgressWith(progressTracker)

                            Logger.info(BuildSystemExecuteTaskStartClosure(taskPathText))

                            task.build(shell)
                        }
                    }
                    // Only BuildTaskWithResult yields a value. Others store null, which still
                    // marks them done.
                    return@runWithLoggingScope if (task is BuildTaskWithResult<*>) task.result else null
                } catch (e: UserError) {
                    // UserError keeps its type with the task name prefixed to its message. Any
                    // other exception is wrapped in TaskFailure with the task attached.
                    e.setMessage("Task failed: ${task.taskDisplayName}: ${e.message}")
                    throw e
                } catch (e: Exception) {
                    throw TaskFailure(task, e)
                } finally {
                    if (task.usesConsole) {
                        print(ReleaseConsoleToken)
                    }
                    // Closed on every path so the tracker slot is freed for the next task.
                    progressTracker.close()
                    Logger.debug(BuildSystemExecuteTaskDoneClosure(taskPathText))
                }
            }
        } finally {
            thread.name = prevName
        }
    }

    /**
     * Both schedulers pass a one-element list, so the text is that task alone.
     */
    private fun taskPathToString(taskPath: List<BuildTask>): String =
        taskPath.joinToString(separator = " \u27a4 ", transform = BuildSystemTaskPathToStringClosure)

    /**
     * Layout: a heading with the display name and any versions, then the task's own key, then a
     * dependencies section. For example, a task "Pack" with version 2, key "abc" and no
     * dependencies gives "# Pack v2\n\nabc".
     */
    private fun formatCacheKey(
        task: CachedBuildTask<*>,
        node: TaskGraph.Node<BuildNode>
    ): String {
        val dependencies = node.dependencies.map { dependency ->
            val dependencyTask = dependency.content.task
            // A dependency's summary goes into the key, so every dependency of a cached task must
            // be summarizable.
            if (dependencyTask !is Summarizable) {
                throw IllegalStateException("Task ${dependencyTask.javaClass.name} doesn't implement the Summarizable interface. You can't depend on this from a caching task as Factory can't tell when it has changed.")
            }
            val unavailability = dependency.content.unavailability
            if (unavailability != null) {
                // An unavailable dependency contributes its reason instead, so the key changes if
                // its availability changes.
                dependencyTask.cliName to "Task unavailable: ${unavailability.reason}"
            } else {
                dependencyTask.cliName to task.internal_summarizeDependency(dependencyTask)
            }
        }

        // Single line summaries go into a bulleted list, multi-line ones get their own section
        val dependenciesSection = if (dependencies.isEmpty()) {
            emptyList()
        } else {
            // Summaries containing a newline get their own "###" subsection named by cliName. The
            // rest become "* " bullets.
            val (multiLine, singleLine) = dependencies.partition { it.second.contains('\n') }
            val bulletedList = singleLine.joinToLines("* ", transform = BuildSystemFormatCacheKeyDependenciesSectionBulletedListClosure)
            listOf("## Dependencies", bulletedList) + multiLine.map { listOf("### ${it.first}", it.second) }.flatten()
        }

        val versions = ArrayList<String>(2)
        // Version 1 is left out of the heading. Version 3 gives "v3".
        if (task.version > 1) {
            versions.add("v${task.version}")
        }
        getInjectedTaskVersion(task)?.let { versions.add(it) }

        // Empty pieces are dropped, pieces are joined by blank lines, and triple newlines are
        // collapsed to one blank line.
        return (listOf("# ${task.taskDisplayName} ${versions.joinToString(" ")}".trim(), task.cacheKey) + dependenciesSection)
            .filter { it.isNotEmpty() }
            .joinToString("\n\n")
            .replace("\n\n\n", "\n\n")
    }

    /**
     * Tries the most specific name first. For a.b.C it reads the property for a.b.C, then a.b,
     * then a, and returns null once the name is blank.
     */
    private fun getInjectedTaskVersion(task: CachedBuildTask<*>): String? {
        // Looks up a version for the class name, then for each enclosing package
        var search = task::class.java.canonicalName

        while (true) {
            if (search.isBlank()) return null

            System.getProperty("hydraulic.factory.injectedVersion.$search")?.let { ver ->
                Logger.info("Injecting task version for $search: $ver")
                return ver
            }

            // With no dot left this yields "", which ends the loop.
            search = search.substringBeforeLast('.', "")
        }
    }

    /**
     * Carries the failing task so callers can report which one broke. The cause is the task's
     * original exception.
     */
    class TaskFailure(val failedTask: BuildTask, cause: Throwable) : Exception(
        "Task failed: ${failedTask.taskDisplayName} (${failedTask.cliName})",
        cause
    )

    class CouldNotProbeOutputPath(dir: Path, cause: Throwable) : RuntimeException(
        "Could not probe $dir to determine if it's safe to replace, maybe it's on a network or virtual file system?",
        cause
    )
    class OutputPathExists(val out: Path) : RuntimeException(
        "The output file/directory ${out.fileName} already exists and would be overwritten."
    )
    class OutputPathWasChanged(val out: Path) : RuntimeException(
        "The output file/directory ${out.fileName} has been changed and would be overwritten."
    )
    /**
     * Thrown by execute when the root task itself is unavailable.
     */
    class TaskUnavailable(val task: BuildTask, reason: String) : RuntimeException(
            "Requested task '${task.cliName}' is unavailable: $reason"
    )

    enum class OverwriteMode {
        /** Replacement of output is prevented */
        STOP,
        /**
         * Allow replacement of the output directory if it hasn't been changed since the last factory run.
         * A marker in the form of an extended attribute is set to detect changes.
         */
        SAFE_REPLACE,
        /** Replacement of the output is always allowed */
        HARD_REPLACE
    }
}
