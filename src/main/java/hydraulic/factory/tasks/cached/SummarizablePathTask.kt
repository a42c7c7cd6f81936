package hydraulic.factory.tasks.cached

import hydraulic.factory.builds.Summarizable
import hydraulic.factory.tasks.BuildTaskWithResult
import java.nio.file.Path

/**
 * A BuildTaskWithResult class whose output can be completely identified by a fingerprint of a single directory.
 * Any task depending on this task can use the directory as an input in the same way as if it were a plain BuildTaskWithResult<Path>.
 */
interface SummarizablePathTask : Summarizable, BuildTaskWithResult<Path>
