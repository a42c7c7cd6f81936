/*
 * A first pass over the dependency tree: each unavailable node gets its reason appended, a cross
 * mark and no children. The identity map makes a task reached along several paths count once in
 * numUnavailable, which execute subtracts from the progress total.
 */
package hydraulic.factory.builds

import hydraulic.factory.tasks.BuildTask
import java.util.IdentityHashMap
import java.util.concurrent.atomic.AtomicReference

internal class BuildSystemDependencyTreeToANSITreeUnavailableClosure(
        private val unavailableDedupe: IdentityHashMap<BuildTask, Unit>,
        private val numUnavailable: AtomicReference<Int?>
) : (ASCIITreeNode) -> Unit {
    override fun invoke(node: ASCIITreeNode) {
        if (node.unavailability != null) {
            node.setText(node.taskNode.content.task.taskDisplayName + "  [${node.unavailability.reason}]")
            node.dim("\u2718 ")
            node.setChildren(emptyList())
            // Count distinct unavailable tasks.
            if (node.taskNode.content.task !in unavailableDedupe) {
                unavailableDedupe[node.taskNode.content.task] = Unit
                numUnavailable.set((numUnavailable.get() ?: 0) + 1)
            }
        }
    }
}
