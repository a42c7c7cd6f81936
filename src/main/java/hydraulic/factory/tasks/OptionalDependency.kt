/*
 * Declares a marker annotation that carries no values and applies only to fields.
 */
package hydraulic.factory.tasks

@Target(AnnotationTarget.FIELD)
annotation class OptionalDependency
