/*
 * A RuntimeException whose message can be replaced after construction through setMessage.
 */
package hydraulic.utils.error

/** A failure that the user caused and can fix, reported as its message alone. */
class UserError : RuntimeException {
    private var currentMessage: String?

    constructor(message: String) : super(message) {
        currentMessage = message
    }

    constructor(message: String, cause: Throwable?) : super(message, cause) {
        currentMessage = message
    }

    /**
     * Takes the cause's message, which may be null.
     */
    constructor(cause: Throwable) : super(cause.message, cause) {
        currentMessage = cause.message
    }

    /**
     * Returns the replaceable message, not the one passed to the superclass.
     */
    override val message: String? get() = currentMessage

    fun setMessage(message: String) {
        currentMessage = message
    }

    companion object {
        fun verify(condition: Boolean, message: String) {
            if (!condition) throw UserError(message)
        }
    }
}
