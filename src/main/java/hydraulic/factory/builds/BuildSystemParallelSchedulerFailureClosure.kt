/*
 * The debug message logged when the parallel scheduler catches a failure, before it interrupts
 * workers.
 */
package hydraulic.factory.builds

internal object BuildSystemParallelSchedulerFailureClosure : () -> String {
    override fun invoke(): String {
        return "Build failed. Interrupting tasks and waiting for termination before halting."
    }
}
