/*
 * Builds the info line logged before a non-cached task builds.
 */
package hydraulic.factory.builds

internal class BuildSystemExecuteTaskStartClosure(private val pathString: String) : () -> String {
    override fun invoke(): String {
        return "Executing " + pathString
    }
}
