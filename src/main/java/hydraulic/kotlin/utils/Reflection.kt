package hydraulic.kotlin.utils

import java.lang.reflect.Field

/** The fields declared by [type] and all its superclasses. */
fun getAllFields(type: Class<*>): List<Field> =
    generateSequence(type) { it.superclass }.flatMap { it.declaredFields.asSequence() }.toList()
