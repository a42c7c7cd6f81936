/*
 * Formats one thread's stack for the shutdown warning: a heading with the thread name, then one
 * tab-indented "at" line per frame.
 */
package hydraulic.factory.builds

import hydraulic.kotlin.utils.text.joinToLines

internal object BuildSystemParallelSchedulerStacksClosure : (Pair<Thread, Array<StackTraceElement>>) -> String {
    override fun invoke(item: Pair<Thread, Array<StackTraceElement>>): String {
        val lines = item.second.toList().joinToLines(transform = { "\tat $it" })
        return "# ${item.first.name}\n\n" + lines + "\n"
    }
}
