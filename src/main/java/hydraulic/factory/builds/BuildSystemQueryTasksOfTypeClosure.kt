/*
 * Per-node visitor that collects every task that is an instance of the given class into the
 * caller's map, paired with its unavailability.
 */
package hydraulic.factory.builds

import hydraulic.factory.tasks.BuildTask
import java.util.IdentityHashMap

internal class BuildSystemQueryTasksOfTypeClosure(private val type: Class<*>, private val results: IdentityHashMap<BuildTask, Any>)
    : (TaskGraph.Node<BuildSystem.BuildNode>) -> Unit {
    override fun invoke(node: TaskGraph.Node<BuildSystem.BuildNode>) {
        val task = node.content.task
        if (type.isInstance(task)) {
            // The map compares keys by identity, so a task visited twice keeps only the later
            // entry.
            results[task] = BuildSystem.GraphQueryResult.TaskResult(task, node.content.unavailability)
        }
    }
}
