/*
 * Lets a task that produces a value describe it as a string, so that caching tasks depending on it
 * can tell when it has changed.
 */
package hydraulic.factory.tasks

import hydraulic.factory.builds.Summarizable
import hydraulic.factory.builds.hasOverriddenToString

/**
 * A BuildTask which generates an output.
 */
interface BuildTaskWithResult<T : Any> : BuildTask, Summarizable {
    val result: T

    override fun summarize(): String {
        // The property is copied to a local so the smart casts below apply to one stable value.
        val result = result

        if (result is Summarizable)
            return result.summarize()

        // A default identity string could not reveal changes to the value, so this case throws
        // instead.
        if (hasOverriddenToString(result)) {
            return result.toString()
        } else {
            throw IllegalStateException(
                "The result type of task ${this::class.java.name} " +
                        "(${result::class.java.name}) does not override Object.toString() " +
                        "nor Summarizable.summarize(). You cannot depend on such a task from " +
                        "a caching task because Factory has no way to know when it's changed. " +
                        "Try implementing a summarize method on your task."
            )
        }
    }
}
