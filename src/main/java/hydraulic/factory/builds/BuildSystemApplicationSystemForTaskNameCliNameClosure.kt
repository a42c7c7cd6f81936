/*
 * Maps a build task to its command line name, as a character sequence.
 */
package hydraulic.factory.builds

import hydraulic.factory.tasks.BuildTask

internal object BuildSystemApplicationSystemForTaskNameCliNameClosure : (BuildTask) -> CharSequence {
    override fun invoke(item: BuildTask): CharSequence {
        return item.cliName
    }
}
