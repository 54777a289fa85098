// Stand-in for the not-served annotations library's IdResource: marks an Int that holds a view id.
package annotations

@Retention(AnnotationRetention.SOURCE)
@Target(AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.FIELD)
annotation class IdResource
