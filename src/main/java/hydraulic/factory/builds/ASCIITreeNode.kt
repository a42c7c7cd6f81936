/*
 * Wraps a build-graph node as a text-tree node whose text is the display name plus a label, bolded
 * in fancy mode. The label is the unavailability reason in brackets if there is one, otherwise the
 * translated task description after a colon, otherwise empty.
 */
package hydraulic.factory.builds

import com.github.ajalt.mordant.rendering.TextStyles
import hydraulic.factory.tasks.BuildTask
import org.barfuin.texttree.api.DefaultNode

internal class ASCIITreeNode(
        buildSystem: BuildSystem,
        private val fancy: Boolean,
        val displayName: String,
        val taskNode: TaskGraph.Node<BuildSystem.BuildNode>
) : DefaultNode() {

    val unavailability: BuildTask.Unavailable? = taskNode.content.unavailability

    /**
     * A reason wins over the description, so reason "offline" gives "  [offline]".
     */
    var extraLabel: String = when {
        unavailability != null -> "  [${unavailability.reason}]"
        else -> taskNode.content.task.description(buildSystem.translations)?.let { ": $it" } ?: ""
    }
        set(value) {
            field = value
            text = if (fancy) {
                TextStyles.bold(displayName) + extraLabel
            } else {
                displayName + extraLabel
            }
        }

    /**
     * The initializer does not run the custom setter, so the text is built here once; each later
     * write to extraLabel rebuilds it.
     */
    init {
        text = if (fancy) {
            TextStyles.bold(displayName) + extraLabel
        } else {
            displayName + extraLabel
        }
    }

    /**
     * In fancy mode the text is replaced by a dimmed copy with the symbol prefixed; a later
     * extraLabel write restores the normal text.
     */
    fun dim(symbol: String) {
        text = if (fancy) {
            TextStyles.dim(symbol + displayName + extraLabel)
        } else {
            displayName + extraLabel
        }
    }
}
