package hydraulic.factory.builds

import hydraulic.factory.tasks.BuildTask
import kotlin.comparisons.compareValues

internal class BuildSystemApplicationShowInvokableTasksInlinedSortedByClosure : Comparator<Pair<String, BuildTask>> {
    override fun compare(o1: Pair<String, BuildTask>, o2: Pair<String, BuildTask>): Int {
        return compareValues(o1.first, o2.first)
    }
}
