package hydraulic.factory.builds

import java.util.concurrent.Callable

/** Runs the given body as a [Callable]. */
class BuildSystemExecuteWithNamedThreadAndLoggingClosure(private val body: () -> Any?) : Callable<Any?> {
    override fun call(): Any? {
        // Returns the body's value and lets its exceptions reach the caller.
        return body()
    }
}
