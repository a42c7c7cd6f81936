/*
 * Finds a task's dependency fields by reflection and returns, for each one, its declared type,
 * whether it counts as optional, and a VarHandle obtained through a private lookup in the field's
 * declaring class.
 */
package hydraulic.factory.tasks.impl

import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.OptionalDependency
import hydraulic.kotlin.utils.getAllFields
import java.lang.invoke.MethodHandles
import java.lang.invoke.VarHandle
import java.lang.reflect.Modifier

internal fun dependencyHandles(buildTask: BuildTask): List<Triple<Class<BuildTask>, Boolean, VarHandle>> {
    return getAllFields(buildTask.javaClass)
        .filter { !it.isSynthetic }
        .filter { BuildTask::class.java.isAssignableFrom(it.type) }
        .map { field ->
            @Suppress("UNCHECKED_CAST")
            val type = field.type as Class<BuildTask>
            // A field is optional only if it has the annotation and is not final, so an annotated
            // final field counts as required.
            val isOptional = !Modifier.isFinal(field.modifiers) && field.isAnnotationPresent(OptionalDependency::class.java)
            val handle = MethodHandles.privateLookupIn(field.declaringClass, MethodHandles.lookup()).unreflectVarHandle(field)
            Triple(type, isOptional, handle)
        }
}
