package hydraulic.factory.builds

/** The list item for a task name and its description. */
internal class BuildSystemApplicationShowInvokableTasksClosure(private val item: Pair<String, String>) {
    override fun toString(): String {
        return item.first + ": " + item.second
    }
}
