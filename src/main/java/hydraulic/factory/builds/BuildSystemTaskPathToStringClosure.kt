/*
 * Maps each task to its display name so a task list can be joined into text.
 */
package hydraulic.factory.builds

import hydraulic.factory.tasks.BuildTask

internal object BuildSystemTaskPathToStringClosure : (BuildTask) -> CharSequence {
    override fun invoke(item: BuildTask): CharSequence {
        return item.taskDisplayName
    }
}
