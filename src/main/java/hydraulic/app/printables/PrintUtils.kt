package hydraulic.app.printables

import com.github.ajalt.mordant.rendering.AnsiLevel
import com.github.ajalt.mordant.terminal.Terminal
import java.util.Collections

object PrintUtils {
    private val warned = Collections.synchronizedSet(HashSet<String>())

    /** Whether [terminal] takes ANSI styles. */
    fun getFancy(terminal: Terminal): Boolean = terminal.info.ansiLevel != AnsiLevel.NONE

    fun printError(message: String) = System.err.println("Error: $message")

    fun printWarning(message: String) = System.err.println("Warning: $message")

    fun printInfo(message: String) = println(message)

    /** Prints the warning [message] the first time it is given during this run. */
    fun warnOnce(message: String) {
        if (warned.add(message)) printWarning(message)
    }
}
