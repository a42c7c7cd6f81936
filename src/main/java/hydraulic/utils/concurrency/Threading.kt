package hydraulic.utils.concurrency

import org.tinylog.ThreadContext
import java.util.concurrent.Callable

object Threading {
    private const val SCOPE = "scope"

    /** Runs [body] with [name] as the `scope` of tinylog's thread context, restoring the previous scope after. */
    fun <T> runWithLoggingScope(name: String, body: Callable<T>): T {
        val previous = ThreadContext.get(SCOPE)
        ThreadContext.put(SCOPE, name)
        try {
            return body.call()
        } finally {
            if (previous == null) ThreadContext.remove(SCOPE) else ThreadContext.put(SCOPE, previous)
        }
    }
}
