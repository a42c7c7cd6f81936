package hydraulic.factory.tasks.cached

import hydraulic.factory.builds.BuildContext
import java.nio.file.Path

/**
 * A BuildTaskWithResult class that generates a directory that can be simply cached as an entire path on disk.
 */
abstract class CachedTreeTask(buildContext: BuildContext, version: Int) :
    CachedBuildTask<Path>(buildContext, version),
    SummarizablePathTask {

    override fun loadFrom(cacheEntry: Path) = cacheEntry
}
