/*
 * Collects a task's dependencies by reading each of its BuildTask-typed fields through VarHandles
 * and passing the non-null values to TaskDependencies. It then rejects the task if one field type
 * is declared both optional and required.
 */
package hydraulic.factory.tasks.impl

import hydraulic.factory.builds.TaskDependencies
import hydraulic.factory.tasks.BuildTask
import java.lang.invoke.VarHandle

/** Wrapper for task dependencies auto-populated from the task's dependency fields */
class AutoDependencies(
    private val buildTask: BuildTask,
    handles: List<Triple<Class<BuildTask>, Boolean, VarHandle>> = dependencyHandles(buildTask)
) : TaskDependencies(handles.mapNotNull { (_, _, handle) -> handle.get(buildTask) as BuildTask? }) {
    init {
        val declaredOptionalDeps = HashSet<Class<BuildTask>>()
        val declaredNonOptionalDeps = HashSet<Class<BuildTask>>()
        for ((type, isOptional)in handles) {
            if (isOptional) declaredOptionalDeps += type
            else declaredNonOptionalDeps += type
        }
        // Example: two fields of the same task type, one marked optional and one not, put that
        // type in both sets and make construction fail.
        val nonOptionalAndOptional = declaredOptionalDeps.intersect(declaredNonOptionalDeps)
        if (nonOptionalAndOptional.isNotEmpty()) {
            throw IllegalStateException(
                "Task ${buildTask.javaClass.name} has fields of the same type (${nonOptionalAndOptional.first().name} declared as both optional and non-optional."
            )
        }
    }
}
