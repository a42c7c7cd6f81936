/*
 * Labels each unfinished future in the shutdown warning with its task's display name. The future
 * itself is ignored.
 */
package hydraulic.factory.builds

import hydraulic.factory.tasks.BuildTask
import java.util.concurrent.CompletableFuture

internal object BuildSystemParallelSchedulerStillRunningClosure : (Map.Entry<BuildTask, CompletableFuture<Pair<BuildTask, Any?>>>) -> String {
    override fun invoke(item: Map.Entry<BuildTask, CompletableFuture<Pair<BuildTask, Any?>>>): String
            = item.key.taskDisplayName
}
