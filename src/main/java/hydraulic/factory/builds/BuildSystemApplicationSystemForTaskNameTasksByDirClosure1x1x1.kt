package hydraulic.factory.builds

import hydraulic.factory.tasks.BuildTask

internal object BuildSystemApplicationSystemForTaskNameTasksByDirClosure1x1x1 : (BuildTask) -> CharSequence {
    override fun invoke(item: BuildTask): CharSequence {
        return item.cliName
    }
}
