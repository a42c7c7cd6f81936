/*
 * Keeps side data for each task and works out whether a task is unavailable because of its
 * dependencies. The companion hands out one instance per task from a weakly keyed map.
 * calculatedUnavailability recurses through the dependency graph via those instances, and each
 * node caches its answer. Along the way, unavailable dependencies held in optional fields are
 * cleared on the task so they no longer block it.
 */
package hydraulic.factory.tasks.impl

import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.BuildTask.Unavailable
import org.tinylog.Logger
import java.util.WeakHashMap

class BuildTaskInternalData(val buildTask: BuildTask) {
    
    // Lazy initializers.
    
    val userKeys: MutableMap<String, Any> by lazy { HashMap<String, Any>() }
    val autoDeps by lazy { AutoDependencies(buildTask) }
    
    private var determinedUnavailability: Unavailable? = null
    /**
     * A separate flag is needed because null is also a valid cached result, meaning the task is
     * available.
     */
    private var unavailabilityWasCalculated = false
    
    /**
     * Calculates the (hierarchical) unavailability of this task node based on its dependencies.
     * Is smart about "broken" optional dependencies.
     *
     * Do not call this directly, see [BuildTask.calculatedUnavailability].
     */
    fun calculateUnavailability(): Unavailable? {
        if (unavailabilityWasCalculated) return determinedUnavailability
        val taskDependencies = buildTask.taskDependencies
        val unavailableDependencies = ArrayList<Pair<BuildTask, Unavailable>>()
        
        // Recurses into each dependency. determinedUnavailability ends as the first non-null
        // result met, so dependencies yielding null, A, B give A.
        taskDependencies.forEach { dependency ->
            val dependencyUnavailability = dependency.calculatedUnavailability()
            if(determinedUnavailability == null) {
                determinedUnavailability = dependencyUnavailability
            }
            if (dependencyUnavailability != null)
                unavailableDependencies += Pair(dependency, dependencyUnavailability)
        }
        
        val iterator = unavailableDependencies.listIterator()
        while (iterator.hasNext()) {
            val (unavailableDep, unavailability) = iterator.next()
            
            // find optional dependency fields that hold the unavailable task
            val brokenOptionalDependencies = dependencyHandles(buildTask)
                .filter { it.second && it.third.get(buildTask) == unavailableDep }
                .map { it.third }
            
            // remove optional deps
            for (brokenOptDep in brokenOptionalDependencies) {
                Logger.debug { "Breaking optional dependency on unavailable subgraph: ${buildTask.taskDisplayName} -> ${unavailableDep.taskDisplayName}: $unavailability" }
                // Clears the field on the task that holds the unavailable dependency.
                brokenOptDep.set(buildTask, null)
            }
            
            if (brokenOptionalDependencies.isNotEmpty()) {
                // A dependency cut from at least one optional field no longer counts against this
                // task.
                iterator.remove()
            }
        }
        // If every unavailable dependency was optional, the task itself counts as available.
        if(unavailableDependencies.isEmpty()) {
            determinedUnavailability = null
        }
        unavailabilityWasCalculated = true
        return determinedUnavailability
    }
    
    companion object {
        /**
         * Weak keys let entries disappear once a task is no longer referenced elsewhere.
         */
        private val map = WeakHashMap<BuildTask, BuildTaskInternalData>()
       
        operator fun get(forTask: BuildTask) = synchronized(map) {
            map.getOrPut(forTask) { BuildTaskInternalData(forTask) }
        }
    
        fun BuildTask.calculatedUnavailability(): Unavailable? {
            // Unavailability derived from dependencies takes precedence over the task's own
            // taskUnavailability.
            return get(this).calculateUnavailability() ?: taskUnavailability
        }
    }
}
