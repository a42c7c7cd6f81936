/*
 * Holds the key/value pairs of a JDK release file and exposes those used for detection. parseJDK
 * reads the file, strips quotes and passes the map to the constructor. The constructor parses
 * JAVA_VERSION and MODULES eagerly, so it throws if either is missing or malformed; the other keys
 * stay optional.
 */
package hydraulic.factory.jvm

import hydraulic.kotlin.utils.text.bulletedList
import hydraulic.kotlin.utils.text.joinToLines
import java.nio.file.Path
import kotlin.io.path.div
import kotlin.io.path.isReadable
import kotlin.io.path.readLines
import org.tinylog.kotlin.Logger

class JDKReleaseFile(private val keys: Map<String, String>) {
    val javaVersion = Runtime.Version.parse(this["JAVA_VERSION"])
    val implementor = keys["IMPLEMENTOR"]
    val implementorVersion = keys["IMPLEMENTOR_VERSION"]
    val libc = keys["LIBC"]
    val modules = this["MODULES"].split(' ')
    val source = keys["SOURCE"]
    /**
     * Lookup for required keys that throws instead of returning null.
     */
    private operator fun get(key: String) = keys[key] ?: throw IllegalArgumentException("Release file has no $key key")
    val osArch get() = keys["OS_ARCH"]
    val osName get() = keys["OS_NAME"]

    override fun toString(): String {
        return buildString {
            append("JDK $javaVersion")
            append(" (${listOfNotNull(implementor, implementorVersion).joinToString(" ")})")
            appendLine()

            appendLine("$osName $osArch")
            appendLine("Modules: ")
            append(modules.bulletedList())
        }
    }

    companion object {
        fun parseJDK(path: Path): JDKReleaseFile? {
            // A missing or unreadable file gives null rather than an error.
            val release = (path / "release").takeIf { it.isReadable() } ?: return null
            val lines = release.readLines()
            return try {
                // Only lines with exactly one '=' count, so values containing '=' are dropped; one
                // quote is stripped from each end, so JAVA_VERSION="17.0.2" maps to 17.0.2.
                // Without JAVA_VERSION the result is null.
                lines.asSequence()
                    .map { it.split('=') }
                    .filter { it.size == 2 }
                    .associate { (key, value) ->
                        key to value.removeSuffix("\"").removePrefix("\"")
                    }
                    .takeIf { it.containsKey("JAVA_VERSION") }
                    ?.let(::JDKReleaseFile)
            } catch (e: Exception) {
                // Constructor failures also reach this handler, so the raw lines are logged before
                // the error is rethrown.
                Logger.error("Caught exception parsing release file $path:\n${lines.joinToLines()}")
                throw e
            }
        }
    }
}
