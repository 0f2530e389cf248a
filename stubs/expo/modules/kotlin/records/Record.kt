// Stand-in for Expo's records (host program): a Record is filled from a JS object by its @Field properties.
package expo.modules.kotlin.records

interface Record

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Field
