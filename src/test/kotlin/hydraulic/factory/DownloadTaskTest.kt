/*
 * Tests DownloadTask against a LocalServer serving one file, covering mirror fallback, HTTP
 * errors, SHA-256 fragments, data URLs and zip URLs. download builds one DownloadTask with
 * tryInOrder set and returns the path of the downloaded file; the context is opened before each
 * test and closed after it together with the server.
 */
package hydraulic.factory

import hydraulic.factory.builds.BuildSystem
import hydraulic.factory.tasks.std.DownloadTask
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.net.URI
import java.nio.file.Path
import java.security.MessageDigest
import java.util.Base64
import java.util.HexFormat
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.io.path.name
import kotlin.io.path.outputStream
import kotlin.io.path.readText

class DownloadTaskTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Only /file.txt exists, so any other path such as /gone.txt gives an HTTP error.
     */
    private val server = LocalServer(mapOf("/file.txt" to "payload".toByteArray()))
    private lateinit var context: TestContext

    @BeforeEach
    fun openCache() {
        context = TestContext(dir)
    }

    @AfterEach
    fun close() {
        context.close()
        server.close()
    }

    private fun download(url: String, vararg mirrors: String): Path =
        BuildSystem(DownloadTask(context, URI(url), mirrors.map(::URI), tryInOrder = true)).execute(dir) as Path

    @Test
    fun `mirrors are tried after a failed URL`() {
        val (result, _, err) = captureOutput { download(server.url("/gone.txt"), server.url("/file.txt")) }
        assertEquals("payload", result.readText())
        // The server records each request's path: the failing URL is tried first, then the mirror.
        assertEquals(listOf("/gone.txt", "/file.txt"), server.requests.map { it.first })
        assertTrue("Download failed, retrying with an alternative URL" in err, err)
    }

    @Test
    fun `an HTTP error fails the download`() {
        val e = assertThrows<UserError> { download(server.url("/gone.txt")) }
        // The UserError message is prefixed with the task name and wraps the HttpException
        // carrying status 404.
        assertEquals("Task failed: Download gone.txt: Download failed for ${server.url("/gone.txt")}", e.message)
        assertEquals(404, (e.cause as Shell.HttpException).statusCode)
    }

    @Test
    fun `the URL fragment checks the file's SHA-256`() {
        // The fragment is the hex SHA-256 of the expected content; reversing it gives a digest
        // that no longer matches.
        val sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest("payload".toByteArray()))
        assertEquals("payload", download(server.url("/file.txt#$sha")).readText())
        val e = assertThrows<UserError> { download(server.url("/file.txt#${sha.reversed()}")) }
        assertTrue("Hash mismatch" in e.message!!, e.message)
    }

    @Test
    fun `a data URL is written to disk`() {
        // A data URL's file is named 'data'; this one carries URL-safe Base64.
        val result = download("data:" + Base64.getUrlEncoder().encodeToString("inline bytes".toByteArray()))
        assertEquals("data", result.name)
        assertEquals("inline bytes", result.readText())
        // A second data URL checks a fixed encoded text against its expected decoding, and text
        // outside the Base64 alphabet fails as a UserError.
        assertEquals("?>?", download("data:Pz4/").readText())
        assertThrows<UserError> { download("data:not*base64") }
    }

    @Test
    fun `a zip URL reads an entry of a local archive`() {
        val zip = dir.resolve("archive.zip")
        ZipOutputStream(zip.outputStream()).use {
            it.putNextEntry(ZipEntry("inner/entry.txt"))
            it.write("zipped".toByteArray())
        }
        // The zip URL names a local archive's URI and, after !/, the entry inside it; the result
        // takes the entry's file name.
        val result = download("zip:${zip.toUri()}!/inner/entry.txt")
        assertEquals("entry.txt", result.name)
        assertEquals("zipped", result.readText())
    }
}
