package hydraulic.factory.builds

import org.tinylog.Supplier

/** Supplies a fixed log message. */
class BuildSystemTraceElapsedClosure(private val msg: String) : Supplier<Any?> {
    override fun get(): Any? {
        // The same string object at every call.
        return msg
    }
}
