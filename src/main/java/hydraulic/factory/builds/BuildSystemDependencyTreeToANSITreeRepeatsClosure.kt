/*
 * A second breadth-first pass: the first node seen for each task keeps its subtree. Later
 * occurrences are dimmed with an arrow and lose their extra label and children, so shared
 * dependencies print once.
 */
package hydraulic.factory.builds

import hydraulic.factory.tasks.BuildTask

internal class BuildSystemDependencyTreeToANSITreeRepeatsClosure(private val alreadySeen: MutableMap<BuildTask, ASCIITreeNode>) : (ASCIITreeNode) -> Unit {
    override fun invoke(node: ASCIITreeNode) {
        val task = node.taskNode.content.task
        val firstNode = alreadySeen[task]
        if (firstNode != null) {
            node.extraLabel = ""
            node.dim("\u2196\ufe0e ")
            node.setChildren(listOf())
        } else {
            alreadySeen[task] = node
        }
    }
}
