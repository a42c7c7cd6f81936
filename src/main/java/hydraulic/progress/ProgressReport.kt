/*
 * An immutable Progress value: withMessage returns a copy and immutableReport returns itself.
 */
package hydraulic.progress

import hydraulic.types.progress.Progress

data class ProgressReport(
    override val message: String?,
    override val total: Long? = null,
    override val completed: Long = 0,
) : Progress {
    /**
     * Lets callers pass an Int total.
     */
    constructor(message: String?, total: Int) : this(message, total.toLong())

    override fun immutableReport(): Progress = this

    override fun withMessage(message: String?): Progress = copy(message = message)
}
