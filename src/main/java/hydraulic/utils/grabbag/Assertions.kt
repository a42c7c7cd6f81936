package hydraulic.utils.grabbag

import java.util.concurrent.atomic.AtomicBoolean

/** Asserts that a piece of code runs at most once. */
class ExecutedOnceAssertion {
    private val happened = AtomicBoolean(false)

    fun checkHappensOnce(message: String) = check(!happened.getAndSet(true)) { message }
}

fun unreachable(): Nothing = throw IllegalStateException("Reached code that should be unreachable.")
