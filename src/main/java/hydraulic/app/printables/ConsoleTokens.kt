package hydraulic.app.printables

/**
 * Printed by a task that uses the console before it starts. Its text is empty, so printing it writes nothing;
 * a console that draws progress can recognise it and stop drawing until [ReleaseConsoleToken] is printed.
 */
object GrabConsoleToken {
    override fun toString() = ""
}

/** Printed by a task that used the console once it has finished: see [GrabConsoleToken]. */
object ReleaseConsoleToken {
    override fun toString() = ""
}
