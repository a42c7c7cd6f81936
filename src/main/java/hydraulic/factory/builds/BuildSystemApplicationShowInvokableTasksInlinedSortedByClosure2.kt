package hydraulic.factory.builds

import kotlin.comparisons.compareValues

internal class BuildSystemApplicationShowInvokableTasksInlinedSortedByClosure2 : Comparator<Pair<String, String>> {
    override fun compare(o1: Pair<String, String>, o2: Pair<String, String>): Int {
        return compareValues(o1.first, o2.first)
    }
}
