/*
 * Supplies, on demand, a message naming the serial scheduler's ready tasks, one bullet per display
 * name.
 */
package hydraulic.factory.builds

import hydraulic.kotlin.utils.text.bulletedList

internal class BuildSystemSerialSchedulerClosure(private val readyNodes: List<TaskGraph.Node<BuildSystem.BuildNode>>) : () -> String {
    override fun invoke(): String {
        return "Serial scheduler: ready tasks are:\n" + readyNodes.bulletedList(transform = { it.content.task.taskDisplayName })
    }
}
