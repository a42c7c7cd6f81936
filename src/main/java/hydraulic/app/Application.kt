package hydraulic.app

import hydraulic.types.progress.Progress
import java.nio.file.Path

/** A command line application. */
interface Application : AutoCloseable {
    /** Shows progress on standard error, a line each time the report's message or tenth of its total changes. */
    val progressTracker: Progress.Consumer
        get() {
            var lastLine: String? = null
            return Progress.Consumer { progress ->
                val total = progress.total
                val amount = if (total != null && total > 0) " ${progress.completed * 10 / total * 10}%" else ""
                val line = "${progress.message.orEmpty()}$amount"
                synchronized(this) {
                    if (line != lastLine && line.isNotBlank()) System.err.println(line)
                    lastLine = line
                }
            }
        }

    /** The per-user cache folder: `$XDG_CACHE_HOME/hydraulic-factory`, or `~/.cache/hydraulic-factory`. */
    val pathToCache: Path
        get() = (System.getenv("XDG_CACHE_HOME")?.let { Path.of(it) } ?: Path.of(System.getProperty("user.home"), ".cache"))
            .resolve("hydraulic-factory")

    override fun close() {
        System.out.flush()
        System.err.flush()
    }
}
