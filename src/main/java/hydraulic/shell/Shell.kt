/*
 * Performs shell-like file, archive, download and command operations against a mutable working
 * folder that every relative path is resolved against. Progress goes to the consumer set by
 * trackProgressWith. Logging uses the level from setLoggingLevel. A mark stores a SHA-256 digest
 * of a tree's paths, sizes and modification times in a user extended attribute, so that
 * modifiedSinceMark can later compare a fresh digest with it. Commands started by invoke are
 * tracked so that close can destroy those still running.
 */
package hydraulic.shell

import hydraulic.progress.IgnoreProgress
import hydraulic.progress.ProgressReport
import hydraulic.progress.withProgress
import hydraulic.types.progress.Progress
import hydraulic.utils.error.UserError
import org.tinylog.Level
import org.tinylog.kotlin.Logger
import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.ByteBuffer
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.UserDefinedFileAttributeView
import java.security.MessageDigest
import java.util.Collections
import java.util.HexFormat
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.io.path.createDirectories
import kotlin.io.path.deleteRecursively
import kotlin.io.path.exists
import kotlin.io.path.fileSize
import kotlin.io.path.getLastModifiedTime
import kotlin.io.path.inputStream
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.name
import kotlin.io.path.outputStream
import kotlin.io.path.relativeTo

/**
 * Runs file, archive, download and command operations relative to a working folder, logging each one and reporting
 * its progress.
 */
@OptIn(kotlin.io.path.ExperimentalPathApi::class)
class Shell private constructor(private var workingDirectory: Path) : AutoCloseable, Progress.Trackable {
    companion object {
        /**
         * The folder is made absolute so that later cd calls and the folder handed to processes
         * don't depend on the JVM's current folder.
         */
        fun at(dir: Path) = Shell(dir.toAbsolutePath())
    }

    class NoSuchMarkException(path: Path, name: String) : Exception("$path has no mark named $name")

    class HttpException(val statusCode: Int, val uri: URI) : IOException("HTTP status $statusCode for $uri")

    enum class MarkType {
        /** Relative paths, sizes and modification times of the files in a tree. */
        METADATA
    }

    enum class CompressionLevel(val deflaterLevel: Int) {
        STANDARD(java.util.zip.Deflater.DEFAULT_COMPRESSION)
    }

    class WgetOptions {
        var userAgent: String? = null
        val headers = LinkedHashMap<String, String>()
    }

    val wgetOptions = WgetOptions()

    var progressTracker: Progress.Consumer = IgnoreProgress
        private set

    private var loggingLevel = Level.DEBUG

    private val processes = Collections.synchronizedSet(HashSet<Process>())

    override fun trackProgressWith(consumer: Progress.Consumer): Shell {
        progressTracker = consumer
        return this
    }

    fun setLoggingLevel(level: Level) {
        loggingLevel = level
    }

    private fun log(message: String) = when (loggingLevel) {
        Level.TRACE -> Logger.trace(message)
        Level.DEBUG -> Logger.debug(message)
        Level.INFO -> Logger.info(message)
        Level.WARN -> Logger.warn(message)
        Level.ERROR -> Logger.error(message)
        Level.OFF -> Unit
    }

    fun dir(): Path = workingDirectory

    fun cd(path: Path) {
        // An absolute path replaces the working folder; a relative one is taken from the current
        // one.
        workingDirectory = workingDirectory.resolve(path)
        log("cd $workingDirectory")
    }

    operator fun Path.div(name: String): Path = resolve(name)

    fun mkdir(path: Path) {
        log("mkdir -p $path")
        workingDirectory.resolve(path).createDirectories()
    }

    fun rm(path: Path) {
        log("rm -r $path")
        workingDirectory.resolve(path).deleteRecursively()
    }

    /** Copies a file to [to], or into [to] if that is a folder; copies a folder's contents into [to]. */
    fun cp(from: Path, to: Path) {
        log("cp -r $from $to")
        val source = workingDirectory.resolve(from)
        val target = workingDirectory.resolve(to)
        if (!source.isDirectory()) {
            // Example: copying a.txt to an existing folder out writes out/a.txt; to any other path
            // it writes that path.
            Files.copy(source, if (target.isDirectory()) target.resolve(source.name) else target, StandardCopyOption.REPLACE_EXISTING)
            return
        }
        // The walk is listed up front so that its size gives the progress total; it includes the
        // source folder itself, which maps to target.
        val files = Files.walk(source).use { it.toList() }
        for ((index, file) in files.withIndex()) {
            val copy = target.resolve(file.relativeTo(source).toString())
            if (file.isDirectory()) copy.createDirectories()
            else Files.copy(file, copy, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES)
            // Reports each walked path done out of the walk's count, so 5 paths yield reports 1/5
            // through 5/5.
            progressTracker.accept(ProgressReport("Copying", files.size.toLong(), index + 1L))
        }
    }

    private fun attributes(path: Path) =
        Files.getFileAttributeView(workingDirectory.resolve(path), UserDefinedFileAttributeView::class.java)
            ?: throw IOException("Extended attributes are not supported for $path")

    /** Reads the user extended attribute [name] of [path], or null when it has none. */
    fun xattr(path: Path, name: String): String? {
        val view = attributes(path)
        if (name !in view.list()) return null
        // Sized to the attribute's value; the position after the read is the count of bytes
        // actually read.
        val buffer = ByteBuffer.allocate(view.size(name))
        view.read(name, buffer)
        return String(buffer.array(), 0, buffer.position())
    }

    fun xattr(path: Path, name: String, value: String) {
        log("xattr -w $name $value $path")
        attributes(path).write(name, ByteBuffer.wrap(value.toByteArray()))
    }

    /**
     * Feeds the purpose text into one SHA-256, then each path relative to root and its entry bytes
     * in sorted path order, so the digest doesn't depend on walk order.
     */
    private fun digestTree(root: Path, purpose: String, entry: (Path) -> ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256")
        digest.update(purpose.toByteArray())
        val base = workingDirectory.resolve(root)
        Files.walk(base).use { paths ->
            paths.sorted().forEach {
                // Zero bytes separate each path from the next path and from its entry, so the
                // boundaries between them are part of the digest.
                digest.update(0)
                digest.update(it.relativeTo(base).toString().toByteArray())
                digest.update(0)
                digest.update(entry(it))
            }
        }
        return HexFormat.of().formatHex(digest.digest())
    }

    /** A hex digest of a tree's relative paths and file contents, salted with [purpose]. */
    fun hash(path: Path, purpose: String): String =
        digestTree(path, purpose) { if (it.isRegularFile()) sha256(it).toByteArray() else ByteArray(0) }

    /**
     * Reads in 64 KiB chunks so that a large file is never held in memory whole.
     */
    fun sha256(file: Path): String {
        val digest = MessageDigest.getInstance("SHA-256")
        workingDirectory.resolve(file).inputStream().use { input ->
            val buffer = ByteArray(65536)
            while (true) {
                val n = input.read(buffer)
                if (n < 0) break
                digest.update(buffer, 0, n)
            }
        }
        return HexFormat.of().formatHex(digest.digest())
    }

    private fun metadataDigest(path: Path) = digestTree(path, MarkType.METADATA.name) {
        // Regular files add their size and modification time in milliseconds; folders add nothing
        // beyond their path, and file contents are never read.
        if (it.isRegularFile()) "${it.fileSize()} ${it.getLastModifiedTime().toMillis()}".toByteArray() else ByteArray(0)
    }

    /** Stores a digest of the tree at [path] in its extended attribute [name]. */
    fun mark(path: Path, name: String, type: MarkType) {
        log("mark $name ${type.name.lowercase()} $path")
        xattr(path, name, metadataDigest(path))
    }

    /** Whether the tree at [path] changed since [mark]; the mark is removed afterwards if [clearMark] is set. */
    fun modifiedSinceMark(path: Path, name: String, clearMark: Boolean): Boolean {
        // A missing mark is an error rather than counting as modified.
        val marked = xattr(path, name) ?: throw NoSuchMarkException(path, name)
        // The old value was read before the delete, so clearing the mark doesn't affect the
        // comparison.
        if (clearMark) attributes(path).delete(name)
        return marked != metadataDigest(path)
    }

    /** Writes [fileName] into [dir] holding the [input] file or the input folder's contents. */
    fun archive(input: Path, fileName: String, level: CompressionLevel): Path {
        log("archive $input $fileName")
        // Only zip is written; any other extension is a user error, raised before any file is
        // created.
        if (!fileName.endsWith(".zip")) throw UserError("Unsupported archive format: $fileName (only .zip is supported)")
        val source = workingDirectory.resolve(input)
        val target = workingDirectory.resolve(fileName)
        ZipOutputStream(target.outputStream().buffered()).use { zip ->
            zip.setLevel(level.deflaterLevel)
            // The source folder itself is left out and the rest are sorted, so entries come in the
            // same order on every run.
            val files = if (source.isDirectory()) Files.walk(source).use { s -> s.filter { it != source }.sorted().toList() } else listOf(source)
            for (file in files) {
                // Path elements are joined with /, as zip entry names need whatever the platform
                // separator; a file lib/a.jar under the source becomes entry lib/a.jar.
                val name = if (file == source) source.name else file.relativeTo(source).joinToString("/")
                zip.putNextEntry(ZipEntry(if (file.isDirectory()) "$name/" else name))
                if (file.isRegularFile()) file.inputStream().use { it.transferTo(zip) }
                zip.closeEntry()
            }
        }
        return target
    }

    /** Downloads [uri] into [dir] under its last path segment, following redirects. */
    fun wget(uri: URI, dir: Path): Path {
        log("wget $uri")
        val request = HttpRequest.newBuilder(uri).apply {
            wgetOptions.userAgent?.let { header("User-Agent", it) }
            wgetOptions.headers.forEach { (key, value) -> header(key, value) }
        }.build()
        val client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build()
        val response = client.send(request, HttpResponse.BodyHandlers.ofInputStream())
        // The status check sits inside use, so the body stream is closed on an error status too.
        response.body().use { body ->
            if (response.statusCode() !in 200..299) throw HttpException(response.statusCode(), uri)
            // A missing Content-Length gives -1 and then null, so the download is reported without
            // a total.
            val total = response.headers().firstValueAsLong("Content-Length").orElse(-1).takeIf { it >= 0 }
            // The file takes the last segment of the URI path: a path of /files/tool.zip saves as
            // tool.zip in dir.
            val target = workingDirectory.resolve(dir).resolve(uri.path.substringAfterLast('/'))
            target.outputStream().use { output ->
                body.withProgress(progressTracker, ProgressReport("Downloading ${target.name}", total)).transferTo(output)
            }
            return target
        }
    }

    /** Runs [command] through `sh -c` in [dir] and returns its standard output as lines. */
    @Suppress("UNCHECKED_CAST")
    fun <T> invoke(command: String): T {
        log(command)
        // Standard error goes to a temporary file rather than a pipe, so a command writing a lot
        // to it can't block while standard output is read.
        val errors = Files.createTempFile("shell", ".err")
        val process = ProcessBuilder("sh", "-c", command).directory(workingDirectory.toFile())
            .redirectError(errors.toFile()).start()
        // Registered so that close, possibly on another thread, can destroy the process while it
        // runs.
        processes.add(process)
        try {
            // All of standard output is read before waitFor, since a process can block on a full
            // output pipe until it is read.
            val lines = process.inputStream.bufferedReader().readLines()
            val exitCode = process.waitFor()
            // A nonzero exit puts the command's standard error into the IOException message.
            if (exitCode != 0) throw IOException("Command failed with exit code $exitCode: $command\n${Files.readString(errors)}")
            return lines as T
        } finally {
            // Runs on success and failure alike, so the process is deregistered and the temporary
            // file removed.
            processes.remove(process)
            Files.delete(errors)
        }
    }

    /** Stops any command that is still running. */
    override fun close() {
        // Iterating a synchronized set needs a lock on the set itself, as
        // Collections.synchronizedSet requires.
        synchronized(processes) { processes.forEach { it.destroy() } }
    }
}
