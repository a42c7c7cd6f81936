/*
 * Supplies a fixed description of the make step when invoked.
 */
package hydraulic.factory.builds

internal object BuildSystemApplicationMakeClosure : () -> String {
    override fun invoke(): String {
        return "Executing the build and copying its result to the output directory"
    }
}
