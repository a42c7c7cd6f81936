/*
 * Builds a dependency tree from a root task by recursively following each task's taskDependencies.
 * An identity map keeps one Node per task instance, so shared dependencies reuse the same node. A
 * task met again on its own path throws CircularDependencyException with the looping path. Node
 * offers post-order traversal and mapping.
 */
package hydraulic.factory.builds

import hydraulic.factory.tasks.BuildTask
import java.util.IdentityHashMap

internal class TaskGraph(root: BuildTask) {
    companion object {
        fun taskPathToString(path: List<BuildTask>): String =
            path.joinToString(" ➤ ") { it.taskDisplayName }
    }

    class Node<T>(val content: T, val dependencies: List<Node<T>>) {
        /**
         * A shared dependency is counted once per path that reaches it: if A needs B and C, and
         * both need D, the total is 5.
         */
        val numberOfNodes: Int = dependencies.fold(1) { i, dep -> i + dep.numberOfNodes }

        fun <R> map(mapper: (Node<T>, List<R>) -> R): Node<R> {
            val mappedDeps = dependencies.map { it.map(mapper) }
            val mappedContent = mapper(this, mappedDeps.map { it.content })
            return Node(mappedContent, mappedDeps)
        }

        fun forEach(body: (Node<T>) -> Unit) {
            dependencies.forEach {
                it.forEach(body)
            }
            body(this)
        }
    }


    private val taskToNodeMap = IdentityHashMap<BuildTask, Node<BuildTask>>()

    val root = taskToNode(root, emptyList())

    private fun taskToNode(task: BuildTask, taskPath: List<BuildTask>): Node<BuildTask> {
        taskToNodeMap[task]?.let {
            return it
        }

        val dependencies = task.taskDependencies.toSet()

        if (dependencies.isEmpty()) {
            return Node(task, emptyList<Node<BuildTask>>()).also {
                taskToNodeMap[task] = it
            }
        }

        // A task is stored in the map only after its dependencies resolve, so a task still on the
        // current path is never returned above. For example, path [A,B,C] reaching B reports
        // [B,C,B].
        if (task in taskPath)
            throw CircularDependencyException(taskPath.subList(taskPath.indexOf(task), taskPath.size) + task)

        val dependencyNodes = dependencies.map {
            taskToNode(it, taskPath + task)
        }
        return Node(task, dependencyNodes).also {
            taskToNodeMap[task] = it
        }
    }
}
