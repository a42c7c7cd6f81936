/*
 * Wraps a set of build tasks in which duplicates collapse and iteration follows the set. Each plus
 * operator builds a new instance and leaves the receiver unchanged, except that a null argument
 * gives back the receiver itself.
 */
package hydraulic.factory.builds

import hydraulic.factory.tasks.BuildTask

open class TaskDependencies(val tasks: Set<BuildTask>) : Iterable<BuildTask> {
    constructor(tasks: List<BuildTask>) : this(tasks.toSet())

    companion object {
        fun of(task: BuildTask, vararg tasks: BuildTask) =
            TaskDependencies(setOf(task, *tasks))
        // A null first task is dropped, so with no further tasks the result is empty.
        fun ofNotNull(task: BuildTask?, vararg tasks: BuildTask) =
            TaskDependencies(setOfNotNull(task, *tasks))
    }


    override fun iterator(): Iterator<BuildTask> {
        return tasks.iterator()
    }

    operator fun plus(task: BuildTask?): TaskDependencies {
        return task?.let { TaskDependencies(tasks + it) } ?: this
    }

    operator fun plus(dependencies: TaskDependencies?): TaskDependencies {
        return dependencies?.let { TaskDependencies(tasks + it) } ?: this
    }

    operator fun plus(dependencies: Collection<BuildTask>): TaskDependencies {
        return TaskDependencies(tasks + dependencies.filterNotNull())
    }
}
