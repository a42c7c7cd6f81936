/*
 * Orders pairs by their first element, the name, in natural string order.
 */
package hydraulic.factory.builds

import kotlin.comparisons.compareValues

internal class BuildSystemApplicationShowInvokableTasksSortedByNameClosure : Comparator<Pair<String, *>> {
    override fun compare(o1: Pair<String, *>, o2: Pair<String, *>): Int {
        return compareValues(o1.first, o2.first)
    }
}
