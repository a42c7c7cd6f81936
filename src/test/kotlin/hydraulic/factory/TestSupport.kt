package hydraulic.factory

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpServer
import hydraulic.diskcache.LocalDiskCache
import hydraulic.factory.builds.BuildContext
import hydraulic.factory.tasks.BuildTask
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.net.InetSocketAddress
import java.nio.file.Path
import java.util.Collections

/** Serves fixed files over HTTP on 127.0.0.1 and records each request's path and headers. */
class LocalServer(private val files: Map<String, ByteArray>) : AutoCloseable {
    val requests: MutableList<Pair<String, Headers>> = Collections.synchronizedList(ArrayList())

    /**
     * Port 0 picks a free port; url reads the one actually bound.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            requests += exchange.requestURI.path to exchange.requestHeaders
            val body = files[exchange.requestURI.path]
            if (body == null) {
                // A length of -1 sends no body.
                exchange.sendResponseHeaders(404, -1)
            } else {
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.write(body)
            }
            exchange.close()
        }
        start()
    }

    fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    override fun close() = server.stop(0)
}

/** A build context as a caller of the engine would write it: tasks by name, and a disk cache under [root]. */
class TestContext(root: Path) : BuildContext, AutoCloseable {
    val tasks = HashMap<String, BuildTask>()
    override val originDirectory: Path = root
    /**
     * Opened at construction; close releases it.
     */
    override val cache = LocalDiskCache(root.resolve("cache"), LocalDiskCache.Configuration()).open()
    override fun taskByNameOrNull(name: String) = tasks[name]
    override fun close() = cache.close()
}

/** Runs [block] with standard output and error captured; returns its result and both texts. */
fun <T> captureOutput(block: () -> T): Triple<T, String, String> {
    val out = ByteArrayOutputStream()
    val err = ByteArrayOutputStream()
    // Saved so finally restores the original streams even if block throws.
    val previous = System.out to System.err
    // Autoflush makes sure everything printed is in the buffers before they are read.
    System.setOut(PrintStream(out, true))
    System.setErr(PrintStream(err, true))
    try {
        // Both texts are read only after block returns; if it throws, the exception propagates.
        return Triple(block(), out.toString(), err.toString())
    } finally {
        System.setOut(previous.first)
        System.setErr(previous.second)
    }
}
