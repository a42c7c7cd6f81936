/*
 * Reads a HOCON build file into at most a download task and an archive task built on that
 * download, and exposes them as the tasks the command line can run. The file is read lazily on
 * first access; a missing file, parse errors and bad values surface as UserError. runFactory turns
 * a UserError into an error line and exit code 1, and main exits the process with that code.
 */
package hydraulic.factory

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigFactory
import hydraulic.factory.builds.BuildSystemApplication
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.std.ArchiveTask
import hydraulic.factory.tasks.std.DownloadTask
import hydraulic.utils.error.UserError
import picocli.CommandLine
import java.net.URI
import java.nio.file.Path
import java.util.ResourceBundle
import kotlin.io.path.exists
import kotlin.system.exitProcess

/**
 * The Factory command line: runs the tasks of a HOCON build file, which may hold a `download` block
 * (`url`, `mirrors`, `try-in-order`, `http-headers`) and an `archive` block (`file-name`) archiving that download.
 */
@CommandLine.Command(name = "factory", mixinStandardHelpOptions = true, description = ["Builds the tasks of a build file, caching their results."])
open class Factory : BuildSystemApplication() {
    override val translations: ResourceBundle = ResourceBundle.getBundle("hydraulic.factory.translations")

    /**
     * Computed once, on first use, so the build file is only read when the tasks are needed.
     */
    override val invokableTasks: Set<BuildTask> by lazy {
        val file = buildFilePathOrDefault
        UserError.verify(file.exists(), "The build file $file does not exist.")
        try {
            readBuildFile(file)
        } catch (e: ConfigException) {
            // Wraps parse and missing-key errors so that runFactory prints them as user errors
            // instead of rethrowing them.
            throw UserError(e)
        }
    }

    private fun readBuildFile(file: Path): Set<BuildTask> {
        val config = ConfigFactory.parseFile(file.toFile()).resolve()
        // Parses a URL and rejects any whose scheme DownloadTask doesn't list as supported.
        fun url(text: String) = URI(text).also {
            UserError.verify(it.scheme in DownloadTask.supportedProtocols, "The URL \"$text\" in $file has no supported scheme (${DownloadTask.supportedProtocols.joinToString()}).")
        }
        val download = config.optional("download")?.let {
            DownloadTask(
                buildContext,
                url(it.getString("url")),
                if (it.hasPath("mirrors")) it.getStringList("mirrors").map(::url) else emptyList(),
                it.hasPath("try-in-order") && it.getBoolean("try-in-order"),
                it.optional("http-headers")?.entrySet()?.associate { (key, value) -> key to value.unwrapped().toString() } ?: emptyMap(),
            )
        }
        val archive = config.optional("archive")?.let {
            // ArchiveTask is given the download task, so an archive block without a download block
            // is rejected.
            UserError.verify(download != null, "The archive block of $file needs a download block to archive.")
            ArchiveTask(buildContext, download!!, it.getString("file-name"))
        }
        // Absent blocks are dropped, so a file with neither block yields no tasks.
        return setOfNotNull(download, archive)
    }

    private fun Config.optional(path: String): Config? = if (hasPath(path)) getConfig(path) else null
}

/** Runs the command line [args] on [factory], then closes it; returns the exit code. */
fun runFactory(factory: Factory, args: Array<String>): Int = factory.use {
    // Other exceptions are rethrown out of execute unchanged; a UserError is reduced to its
    // message and exit code 1.
    CommandLine(it).setExecutionExceptionHandler { e, commandLine, _ ->
        if (e !is UserError) throw e
        commandLine.err.println("Error: ${e.message}")
        1
    }.execute(*args)
}

fun main(args: Array<String>) {
    exitProcess(runFactory(Factory(), args))
}
