package hydraulic.app.printables

import com.github.ajalt.mordant.terminal.Terminal
import java.io.PrintStream

/** Something that can print itself, with styles where the [Terminal] takes them. */
interface PrettyPrintable {
    fun print(terminal: Terminal, stream: PrintStream)
}
