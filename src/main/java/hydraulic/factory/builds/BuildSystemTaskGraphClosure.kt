/*
 * Mapping step that turns a task-graph node into a build node holding the same task; the
 * already-mapped dependencies are ignored.
 */
package hydraulic.factory.builds

import hydraulic.factory.tasks.BuildTask

internal object BuildSystemTaskGraphClosure
    : (TaskGraph.Node<BuildTask>, List<BuildSystem.BuildNode>) -> BuildSystem.BuildNode {
    override fun invoke(node: TaskGraph.Node<BuildTask>, dependencies: List<BuildSystem.BuildNode>): BuildSystem.BuildNode {
        return BuildSystem.BuildNode(node.content)
    }
}
