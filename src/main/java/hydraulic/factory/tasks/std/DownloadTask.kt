/*
 * Fetches one file into the task's output directory and caches it under its URL. The file can come
 * from base64 data in a data: URL, an entry read out of an archive through a jar: or zip: URL, or
 * an HTTP(S) download done by the shell's wget. For network downloads, build calls download, which
 * tries the main URL and any mirrors in turn. It then checks the file against a SHA-256 given in
 * the URL fragment, if there is one.
 */
package hydraulic.factory.tasks.std

import hydraulic.app.printables.PrintUtils
import hydraulic.factory.builds.BuildContext
import hydraulic.factory.tasks.cached.CachedTreeTask
import hydraulic.kotlin.utils.getSingleEntry
import hydraulic.kotlin.utils.text.truncate
import hydraulic.progress.ProgressReport
import hydraulic.progress.withProgress
import hydraulic.shell.Shell
import hydraulic.types.progress.Progress
import hydraulic.utils.error.UserError
import java.io.IOException
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.util.Base64
import kotlin.io.path.outputStream

class DownloadTask(
    buildContext: BuildContext,
    val url: URI,
    val mirrors: List<URI> = emptyList(),
    val tryInOrder: Boolean = false,
    val httpHeaders: Map<String,String> = emptyMap(),
) : CachedTreeTask(buildContext, 1) {
    companion object {
        @JvmStatic
        val supportedProtocols = setOf("http", "https", "data", "jar", "zip")
    }

    private val isDataURL = url.scheme == "data"

    override val downloadsFromNetwork: Boolean
        get() = true

    private val userAgent = buildContext.buildToolName

    private fun getFileName(): String {
        if (url.scheme == "jar" || url.scheme == "zip") {
            val path = url.schemeSpecificPart.substringAfterLast("!/")
            return path.split('/').last().substringBeforeLast('?')
        }
        return url.path?.substringAfterLast('/') ?: throw UserError("Malformed URL $url")
    }

    override val taskDisplayName: String
        get() = when {
            isDataURL -> "Write Base64 to disk"
            else -> "Download ${getFileName()}"
        }

    /**
     * The cache entry is keyed by the full URL text, fragment included, so changing the expected
     * hash gives a different key.
     */
    override val cacheKey: String get() = url.toString()

    override val progressReportBase: Progress get() = ProgressReport(when {
        isDataURL -> "Writing Base64 to disk"
        else -> "Downloading ${getFileName()}"
    })

    override fun build(shell: Shell) {
        if (url.scheme == "data") {
            val errorMessage = "URL is not valid base64: ${truncate(url.toString(), 20)}"
            // The standard-alphabet characters '+' and '/' are mapped to '-' and '_' so that the
            // URL-safe decoder accepts both alphabets.
            val bytes = Base64.getUrlDecoder().runCatching { decode(url.schemeSpecificPart.replace('+', '-').replace('/', '_')) }.getOrElse {
                when(it) {
                    is UserError -> throw it
                    is IllegalArgumentException -> throw UserError(errorMessage, it)
                    else -> throw it
                }
            }
            // Data URLs always write to a file named data, so no file name is taken from the URL.
            val out = with(shell) { dir() / "data" }
            Files.write(out, bytes)
            return
        }
        val path = download(shell)
        // The URL fragment, if present, carries the expected SHA-256 of the file.
        url.fragment?.lowercase()?.let {
            // For a fragment ABC;x, the text is lowercased and cut at the first ';', giving abc,
            // which is compared with the lowercased actual hash.
            val sha = it.substringBefore(';')
            val actualSha = shell.sha256(path)
            if (sha != actualSha.lowercase()) {
                throw UserError(
                    "Hash mismatch for $url" +
                            " - expected $sha but got $actualSha. The presence of the hash indicates that this file wasn't expected to change, so you should investigate carefully to rule out a compromised server."
                )
            }
        }
    }

    private fun download(shell: Shell): Path {
        fun attempt(url: URI): Path {
            if (url.scheme == "jar" || url.scheme == "zip") {
                // Entries inside archives are read directly through a jar: URL connection.
                val jarUrl = if (url.scheme == "jar") url.toURL() else URI("jar:" + url.toString().removePrefix("zip:")).toURL()
                val target = with(shell) { dir() / getFileName() }
                val output = target.outputStream().buffered()
                output.use {
                    val connection = jarUrl.openConnection()
                    // The content length is read under a "Connecting" step, and the stream is then
                    // wrapped so that progress is measured against that length.
                    val contentLength = shell.progressTracker.withProgress("Connecting") {
                        connection.contentLengthLong
                    }
                    connection.inputStream.buffered().withProgress(
                        shell.progressTracker,
                        ProgressReport(null, contentLength)
                    ).use { it.transferTo(output) }
                }
                return target
            } else {
                // Progress reports go to the tracker that was current before this call, with their
                // message cleared.
                shell.progressTracker.let { currentTracker ->
                    shell.trackProgressWith { currentTracker.accept(it.immutableReport().withMessage(null)) }
                }
                shell.wgetOptions.userAgent = userAgent
                // Headers are written into the shell's header map, and a key that is already
                // present gets the new value.
                httpHeaders.forEach { shell.wgetOptions.headers[it.key] = it.value }
                return shell.wget(url, shell.dir())
            }
        }
        // The main URL comes first, followed by the mirrors, and the whole list is shuffled unless
        // tryInOrder is set.
        val urlsToDownload = (listOf(url) + mirrors).let { if (tryInOrder) it else it.shuffled() }

        for (url in urlsToDownload) {
            try {
                return attempt(url)
            } catch (e: Exception) {
                when (e) {
                    is Shell.HttpException, is IOException -> {
                        // HTTP and I/O failures move on to the next URL; on the last URL the
                        // failure becomes a UserError, and any other exception is rethrown at
                        // once.
                        if (url == urlsToDownload.last()) throw UserError("Download failed for $url", e)
                        PrintUtils.printWarning("Download failed, retrying with an alternative URL: $url")
                    }
                    else -> throw e
                }
            }
        }
        // The list always holds url, so the loop has either returned or thrown before this line.
        error("Unreachable")
    }

    /**
     * The task's result is the single file in its output tree, not the directory itself.
     */
    override val result: Path get() = super.result.getSingleEntry()
}
