package hydraulic.progress

import hydraulic.types.progress.Progress

/** A progress consumer that drops every report. */
object IgnoreProgress : Progress.Consumer {
    override fun accept(progress: Progress) = Unit
}
