package hydraulic.factory.builds

/**
 * An object that a caching task can depend on. Implementations must override either [summarize] or [toString]
 * so that the result reflects the object's contents, letting Factory tell when it has changed.
 */
interface Summarizable {

    fun summarize(): String {
        check(hasOverriddenToString(this)) {
            "${this::class.java.name} is not summarizable: it doesn't override the summarize() method nor toString()." +
                    " You can't depend on this from a caching task as Factory can't tell when it has changed."
        }
        return toString()
    }
}

fun hasOverriddenToString(obj: Any): Boolean =
    obj.javaClass.getMethod("toString").declaringClass != Object::class.java
