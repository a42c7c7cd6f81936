/*
 * Builds the debug line logged after a task ends, whether it succeeded or failed.
 */
package hydraulic.factory.builds

internal class BuildSystemExecuteTaskDoneClosure(private val pathString: String) : () -> String {
    override fun invoke(): String {
        return "Done: " + pathString
    }
}
