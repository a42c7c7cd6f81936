/*
 * Per-node action that stores a task's calculated unavailability on its build node, where the tree
 * nodes and type queries later read it.
 */
package hydraulic.factory.builds

import hydraulic.factory.tasks.impl.BuildTaskInternalData

internal object BuildSystemCopyUnavailabilityClosure : (TaskGraph.Node<BuildSystem.BuildNode>) -> Unit {
    override fun invoke(node: TaskGraph.Node<BuildSystem.BuildNode>) {
        node.content.unavailability = with(BuildTaskInternalData) { node.content.task.calculatedUnavailability() }
    }
}
