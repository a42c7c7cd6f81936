/*
 * Unchecked exception naming an unknown task, kept in taskName.
 */
package hydraulic.factory.builds

class UnknownTaskException(val taskName: String) : RuntimeException("Unknown task $taskName")
