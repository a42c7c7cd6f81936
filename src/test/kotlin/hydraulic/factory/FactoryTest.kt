/*
 * Runs the whole command line Factory against a build.conf in the temporary folder and a
 * LocalServer serving one payload. factory writes the build file, by default a download block and
 * an archive block that needs it, overrides the cache folder, runs the arguments and returns the
 * exit code, standard output and standard error. The tests cover make and its output folder, the
 * dependency tree command, error reporting with exit codes, overwrite modes and rerun.
 */
package hydraulic.factory

import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import java.util.zip.ZipFile
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.io.path.writeText

class FactoryTest {
    @TempDir
    lateinit var dir: Path

    private val server = LocalServer(mapOf("/payload.txt" to "hello factory".toByteArray()))

    @AfterEach
    fun stopServer() = server.close()

    /**
     * buildFile replaces the default configuration; every call makes a new Factory but shares the
     * cache folder, so later calls can hit entries made by earlier ones.
     */
    private fun factory(vararg args: String, buildFile: String? = null): Triple<Int, String, String> {
        dir.resolve("build.conf").writeText(
            buildFile ?: """
                download { url = "${server.url("/payload.txt")}", http-headers { X-Token = abc } }
                archive { file-name = "payload.zip" }
            """.trimIndent()
        )
        val factory = object : Factory() {
            override val pathToCache: Path get() = dir.resolve("cache")
        }
        return captureOutput { runFactory(factory, arrayOf("-f", "${dir.resolve("build.conf")}", *args)) }
    }

    @Test
    fun `make downloads and archives into the output folder, then serves from the cache`() {
        val (code, _, err) = factory("make", "archive", "-o", "${dir.resolve("out")}")
        assertEquals(0, code, err)
        // Standard error carries the download's progress, first without a slot number and then
        // from slot [1] at 100%.
        assertTrue("Download payload.txt: Downloading payload.txt\n[1] Download payload.txt: Downloading payload.txt 100%" in err, err)
        ZipFile(dir.resolve("out/payload.zip").toFile()).use {
            assertEquals("hello factory", it.getInputStream(it.getEntry("payload.txt")).readBytes().decodeToString())
        }
        // Only one request was made; its headers include the configured X-Token and the default
        // User-Agent.
        val (_, headers) = server.requests.single()
        assertEquals("abc", headers.getFirst("X-Token"))
        assertEquals("Hydraulic Factory", headers.getFirst("User-Agent"))

        // This run must be served from the cache, so --assert-no-cache-misses passes and the
        // server sees no new request.
        assertEquals(0, factory("--assert-no-cache-misses", "make", "download", "-o", "${dir.resolve("out2")}").first)
        assertEquals("hello factory", dir.resolve("out2/payload.txt").readText())
        assertEquals(1, server.requests.size)
    }

    @Test
    fun `task-dependencies draws a task's tree or lists the described tasks`() {
        val (code, tree) = factory("task-dependencies", "archive")
        assertEquals(0, code)
        // With a task name, the command draws its tree and a count of unique tasks; without one,
        // it lists the described tasks as bullets.
        assertTrue(Regex("Archive: Archives.*\n.*Download payload.txt: Downloads.*\n\n2 unique tasks.").containsMatchIn(tree), tree)

        val (_, list) = factory("task-dependencies")
        assertTrue("• archive: Archives the downloaded file into a zip.\n• download: Downloads" in list, list)
    }

    @Test
    fun `user errors are reported as messages`() {
        val (unknownCode, _, unknown) = factory("make", "nosuch")
        // An unrecognized task name exits with 2, while errors in the build file or settings exit
        // with 1.
        assertEquals(2, unknownCode)
        assertTrue("Error: Task nosuch not recognized." in unknown, unknown)

        val (code, _, err) = factory("make", "archive", buildFile = "archive { file-name = a.zip }")
        assertEquals(1, code)
        assertTrue(err.startsWith("Error: The archive block of ") && "needs a download block" in err, err)

        val (scheme, _, schemeErr) = factory("task-dependencies", buildFile = "download { url = \"http://x/a\", mirrors = [\"ftp://x/a\"] }")
        // Both messages include the build file's path; a mirror with an unsupported scheme is
        // rejected even though nothing is built.
        assertEquals(1 to "Error: The URL \"ftp://x/a\" in ${dir.resolve("build.conf")} has no supported scheme (http, https, data, jar, zip).\n", scheme to schemeErr)
        val (missingKey, _, missingKeyErr) = factory("make", "download", buildFile = "download { mirrors = [] }")
        assertEquals(1 to "Error: ${dir.resolve("build.conf")}: 1: No configuration setting found for key 'url'\n", missingKey to missingKeyErr)

        // --cache-limit=1000 is too small for this build and the run fails with exit code 1.
        val (smallCache, _, smallCacheErr) = factory("--cache-limit=1000", "make", "archive")
        assertEquals(1, smallCache)
        assertTrue("requires at least 1GB allocated to the cache" in smallCacheErr, smallCacheErr)

        // A build file that does not exist is reported as the only line on standard error.
        val missing = captureOutput { runFactory(Factory(), arrayOf("-f", "${dir.resolve("none.conf")}", "make", "x")) }
        assertEquals("Error: The build file ${dir.resolve("none.conf")} does not exist.\n", missing.third)
    }

    @Test
    fun `overwrite modes guard the output folder`() {
        val out = dir.resolve("out")
        out.toFile().mkdirs()
        out.resolve("mine.txt").writeText("not from factory")
        // An existing output folder holding a file not written by the factory is refused by
        // default.
        val (foreign, _, foreignErr) = factory("make", "archive", "-o", "$out")
        assertEquals(1, foreign)
        assertTrue("out already exists and would be overwritten" in foreignErr, foreignErr)
        out.resolve("mine.txt").toFile().delete()

        // With the foreign file gone, make writes into the folder, and a second run with
        // SAFE_REPLACE replaces its own earlier output.
        assertEquals(0, factory("make", "archive", "-o", "$out").first)
        assertEquals(0, factory("make", "archive", "-o", "$out", "--overwrite=SAFE_REPLACE").first)

        // The added file marks the folder as changed, so the default mode refuses, and STOP
        // refuses any existing folder.
        out.resolve("new.txt").writeText("changed")
        val (changed, _, changedErr) = factory("make", "archive", "-o", "$out")
        assertEquals(1, changed)
        assertTrue("out has been changed and would be overwritten" in changedErr, changedErr)
        val (stop, _, stopErr) = factory("make", "archive", "-o", "$out", "--overwrite=STOP")
        assertEquals(1, stop)
        assertTrue("already exists" in stopErr, stopErr)

        // Plain --overwrite writes over the changed folder and keeps the added file.
        assertEquals(0, factory("make", "archive", "-o", "$out", "--overwrite").first)
        assertTrue(out.resolve("new.txt").exists() && out.resolve("payload.zip").exists())
    }

    @Test
    fun `rerun forces cached tasks to run again`() {
        val out = "${dir.resolve("out")}"
        assertEquals(0, factory("make", "archive", "-o", out).first)

        // --rerun without a value reruns archive, which counts as a cache miss, while the download
        // is not fetched again.
        val (local, _, localErr) = factory("--assert-no-cache-misses", "make", "archive", "-o", out, "--overwrite", "--rerun")
        assertEquals(1, local)
        assertTrue("Cache misses occurred:\n• Archive (archive)" in localErr, localErr)
        assertEquals(1, server.requests.size)

        // --rerun=download fetches the payload again, and so does --rerun=all, each adding one
        // request.
        assertEquals(0, factory("make", "archive", "-o", out, "--overwrite", "--rerun=download").first)
        assertEquals(2, server.requests.size)
        assertEquals(0, factory("make", "archive", "-o", out, "--overwrite", "--rerun=all").first)
        assertEquals(3, server.requests.size)
    }
}
