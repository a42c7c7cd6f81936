/*
 * Thrown with the tasks forming a cycle; the message renders them as a path.
 */
package hydraulic.factory.builds

import hydraulic.factory.tasks.BuildTask

class CircularDependencyException(val cycle: List<BuildTask>)
    : RuntimeException("Circular dependency: " + TaskGraph.taskPathToString(cycle))
