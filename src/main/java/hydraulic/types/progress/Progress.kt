package hydraulic.types.progress

/**
 * A report of how far some work has got: a message, and optionally how many units out of a total are done.
 */
interface Progress {
    val message: String?
    val completed: Long
    val total: Long?

    /** Returns a report that won't change after this call. */
    fun immutableReport(): Progress

    fun withMessage(message: String?): Progress

    fun interface Consumer {
        fun accept(progress: Progress)
    }

    /** Something whose progress can be reported to a [Consumer]. */
    interface Trackable {
        fun trackProgressWith(consumer: Consumer): Trackable
    }
}
