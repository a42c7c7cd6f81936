package hydraulic.factory.builds

import org.tinylog.Supplier

/** Supplies a fixed log message. */
class BuildSystemExecuteAndGetLambdaInlinedTraceElapsedDefaultClosure5x1(private val msg: String) : Supplier<Any?> {
    override fun get(): Any? {
        return msg
    }
}
