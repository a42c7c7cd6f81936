package hydraulic.progress

import hydraulic.types.progress.Progress
import java.util.concurrent.atomic.AtomicInteger

/**
 * Tracks a build of several tasks that run in up to [parallelism] slots. Reports the overall [report] with the
 * number of finished tasks, and each running task's own reports prefixed with its name.
 */
class MultiProgressTracker(
    private val consumer: Progress.Consumer,
    private val report: Progress,
    private val parallelism: Int,
) : AutoCloseable {
    private val completed = AtomicInteger()

    val completedTasks: Int get() = completed.get()

    inner class TaskTracker(private val index: Int, private val name: String) : Progress.Consumer, AutoCloseable {
        private var lastMessage: String? = null

        override fun accept(progress: Progress) {
            lastMessage = progress.message ?: lastMessage
            val slot = if (parallelism > 1) "[${index + 1}] " else ""
            consumer.accept(progress.withMessage("$slot$name: ${lastMessage ?: report.message}"))
        }

        override fun close() {
            completed.incrementAndGet()
            reportOverall()
        }
    }

    fun startTask(index: Int, name: String): TaskTracker {
        require(index in 0 until parallelism)
        return TaskTracker(index, name)
    }

    private fun reportOverall() =
        consumer.accept(ProgressReport(report.message, report.total, completed.get().toLong()))

    override fun close() = reportOverall()
}
