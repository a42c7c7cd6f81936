/*
 * Loads a task's output from the disk cache under a caller-given key, building it only when the
 * cache invokes the supplied block. load() picks a cache mode and calls cacheEdit or cacheGet with
 * a block that flags the miss, points shell() at the working directory and calls build. It then
 * turns the returned directory into the result via loadFrom and derives a summary hash, kept as a
 * "summary" xattr on that directory. shell() works only while shellWorkingDir is set, and every
 * shell it hands out is collected and closed when load() ends. A task loads once, from one thread;
 * result, missedCache and summarize() throw until then.
 */
package hydraulic.factory.tasks.cached

import hydraulic.diskcache.DiskCache
import hydraulic.factory.builds.BuildContext
import hydraulic.factory.builds.Summarizable
import hydraulic.factory.tasks.BuildTaskWithResult
import hydraulic.factory.tasks.Gettable
import hydraulic.progress.IgnoreProgress
import hydraulic.progress.ProgressReport
import hydraulic.shell.Shell
import hydraulic.types.progress.Progress
import org.tinylog.kotlin.Logger
import java.nio.file.Path
import java.util.Collections
import java.util.LinkedList
import java.util.concurrent.atomic.AtomicReference

/**
 * A BuildTaskWithResult class which is a set of disk-cached blobs on disk.
 */
abstract class CachedBuildTask<T : Any> internal constructor(
    buildContext: BuildContext,
    override val version: Int
) :
    BuildTaskWithResult<T>,
    Summarizable, Progress.Trackable, Gettable,
    DiskCacheable<T> {

    private val cache = buildContext.cache
    private lateinit var _pathToGet: Path
    override val pathToGet get() = _pathToGet
    private var shellWorkingDir: Path? = null
    /**
     * Synchronized because shells may be added from code running inside build; load() still locks
     * it while iterating, since iterating a synchronized list needs manual locking.
     */
    private val shells = Collections.synchronizedList(LinkedList<Shell>())
    var progressTracker: Progress.Consumer = IgnoreProgress
        private set

    private lateinit var actualCacheMode: CacheMode
    private var summaryHash: String? = null
    private var hasRun = false

    /**
     * Whether the cache was missed during the load. Throws IllegalStateException if read before the task has run.
     */
    var missedCache = false
        get() {
            // Reading before a successful load throws, so a false value means the cache never ran
            // the build block during that load.
            check(hasRun)
            return field
        }
        private set

    /**
     * Holds the thread currently inside load(); a non-null value means a load is in progress.
     */
    private val loadedBy = AtomicReference<Thread?>(null)

    protected open val progressReportBase: Progress?
        get() = ProgressReport(taskDisplayName)

    protected open fun summarizeDependency(dependency: Summarizable): String =
        dependency.summarize()

    internal fun internal_summarizeDependency(dependency: Summarizable) =
        summarizeDependency(dependency)

    override fun trackProgressWith(consumer: Progress.Consumer): Progress.Trackable {
        progressTracker = consumer
        return this
    }

    /**
     * Fails unless shellWorkingDir is set, which load() does only inside the miss block and the
     * summary step; each shell gets the current progress tracker and is registered for closing.
     */
    protected fun shell() =
        (shellWorkingDir?.let {
            Shell.at(it)
        } ?: throw IllegalStateException("A shell can only be obtained inside the generateTo method."))
            .apply {
                trackProgressWith(this@CachedBuildTask.progressTracker)
                shells.add(this)
            }

    protected open val desiredCacheMode
        get() = CacheMode.IMMUTABLE

    enum class CacheMode {
        /**
         * This task only ever builds once. If the directory exists, it will be used as is.
         */
        IMMUTABLE,

        /**
         * This task will always rebuild regardless of whether its content is in the cache or not.
         */
        RERUN,

        /**
         * The cache entry is opened for editing rather than reused as is.
         */
        MUTABLE
    }

    /**
     * The flag passed to the cache is true only in RERUN mode; IMMUTABLE and RERUN both go through
     * get, MUTABLE through edit.
     */
    protected fun cacheGet(cacheKey: String, block: (Path) -> Unit) =
        cache.get(cacheKey, actualCacheMode == CacheMode.RERUN) { block(it) }

    protected fun cacheEdit(cacheKey: String, block: (Path) -> Unit) =
        cache.edit(cacheKey, actualCacheMode == CacheMode.RERUN) { block(it) }

    /**
     * Returns the summary hash of this task. This method may only be called after this task has already been built.
     */
    @Synchronized
    override fun summarize(): String =
        summaryHash ?: throw IllegalStateException("${javaClass.name}.summarize() called before the task was built.")

    @JvmSynthetic
    internal fun load(cacheKey: String, rerun: Boolean) {
        // For example, a version of 0 fails here before any cache access.
        check(version >= 1)

        try {
            // hasRun is set only after success, so a load that threw can be retried while a
            // completed one cannot be repeated.
            check(!hasRun)

            threadSafetyCheck()

            // A rerun request overrides whatever mode the subclass asks for.
            actualCacheMode = if (rerun) CacheMode.RERUN else desiredCacheMode

            Logger.debug(cacheKey)

            // Runs only if the cache invokes it with a working directory; it records the miss,
            // reports progress, and builds into that directory through shell().
            val buildOnMiss = { workingDirectory: Path ->
                missedCache = true
                shellWorkingDir = workingDirectory
                progressReportBase?.let { progressTracker.accept(it) }
                build(shell())
            }

            val dir = when (actualCacheMode) {
                CacheMode.MUTABLE -> cacheEdit(cacheKey, buildOnMiss)
                CacheMode.IMMUTABLE -> cacheGet(cacheKey, buildOnMiss)
                CacheMode.RERUN -> cacheGet(cacheKey, buildOnMiss)
            }.directory

            shellWorkingDir = dir
            _result = loadFrom(dir)
            _pathToGet = dir

            run {
                val shell = shell()
                // The fingerprint is hashed only when no "summary" xattr exists, then stored, so
                // later loads of the same entry reuse it.
                val hash = shell.xattr(dir, "summary")
                    ?: (shell.hash(dir, "fingerprint").apply {
                        shell.xattr(
                            dir,
                            "summary",
                            this
                        )
                    })

                synchronized(shell) {
                    summaryHash = hash
                }

                // Clearing it makes any shell() call after load() throw.
                shellWorkingDir = null
            }

            hasRun = true

        } finally {
            // Runs on failure too, so shells opened by a build that threw are still closed.
            synchronized(shells) {
                shells.forEach { it.close() }
            }

            // Releases the thread claim so a failed load can be retried by any thread.
            loadedBy.set(null)
        }
    }

    private fun threadSafetyCheck() {
        val prevThread = loadedBy.getAndSet(Thread.currentThread())
        if (prevThread != null)
            throw IllegalStateException("Task loaded by more than one thread: current=${Thread.currentThread()}, prev=${prevThread}")
    }

    private var _result: T? = null

    override val result: T
        get() = _result
            ?: throw IllegalStateException("${this::class.java.simpleName} is being accessed before it's been built.")
}
