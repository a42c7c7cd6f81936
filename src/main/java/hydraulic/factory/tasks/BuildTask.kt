/*
 * Defines the contract for tasks in a build graph: implementers supply build(shell), and defaults
 * supply the rest. Dependencies and extra data are looked up per instance in
 * BuildTaskInternalData, so they hold only what was registered there for this object. Display,
 * command-line and translation names all come from the simple class name with a trailing "Task"
 * removed.
 */
package hydraulic.factory.tasks

import hydraulic.factory.builds.TaskDependencies
import hydraulic.factory.tasks.impl.BuildTaskInternalData
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle
import hydraulic.shell.Shell
import java.util.ResourceBundle

/**
 * An interface for tasks that can participate in a build graph to be run to produce output artifacts.
 */
interface BuildTask {

    fun build(shell: Shell)

    val downloadsFromNetwork
        get() = false

    val usesConsole
        get() = false

    val taskDependencies: TaskDependencies
        get() = BuildTaskInternalData[this].autoDeps

    val taskUnavailability
        get() : Unavailable? = null

    /**
     * For a class named FooBarTask this gives "FooBar"; a class without the suffix keeps its whole
     * name.
     */
    private fun getClassNameWithoutTaskSuffix() = this.javaClass.simpleName.removeSuffix("Task")

    /**
     * When extra data holds a display-label value, it is appended after a space; with no label
     * nothing is added.
     */
    val taskDisplayName
        get() =
            getClassNameWithoutTaskSuffix().toCasingStyle(CasingStyle.NATURAL_TITLE_CASE)
                .plus(taskExtraData[DISPLAY_LABEL]?.let { " $it" }.orEmpty())

    val cliName get() = getClassNameWithoutTaskSuffix().toCasingStyle(CasingStyle.KEBAB_CASE)

    val taskExtraData: Map<String, Any?>
        get() = BuildTaskInternalData[this].userKeys

    companion object {
        const val DISPLAY_LABEL = "display-label"
    }

    /**
     * Returns null when there is no bundle or it lacks the key "tasks.<name>.description", so
     * callers must handle a missing description.
     */
    fun description(translations: ResourceBundle?) = if (translations == null) {
        null
    } else {
        val translationKey = "tasks.${getClassNameWithoutTaskSuffix()}.description"
        if (translations.containsKey(translationKey)) translations.getString(translationKey) else null
    }

    open class Unavailable(val reason: String) {
        override fun toString() = reason
    }

    class DisabledByConfiguration @JvmOverloads constructor(
        val key: String,
        message: String = "Disabled by configuration key $key"
    ) : Unavailable(message)
}
