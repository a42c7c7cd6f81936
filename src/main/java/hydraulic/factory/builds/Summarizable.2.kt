package hydraulic.factory.builds

fun hasOverriddenToString(obj: Any): Boolean =
    obj.javaClass.getMethod("toString").declaringClass != Object::class.java
