/*
 * Orders tree nodes ascending by subtree node count, so smaller dependency subtrees print first.
 */
package hydraulic.factory.builds

import kotlin.comparisons.compareValues

internal class BuildSystemDependencyTreeToANSITreeSortedBySizeClosure : Comparator<ASCIITreeNode> {
    override fun compare(o1: ASCIITreeNode, o2: ASCIITreeNode): Int {
        return compareValues(o1.taskNode.numberOfNodes, o2.taskNode.numberOfNodes)
    }
}
