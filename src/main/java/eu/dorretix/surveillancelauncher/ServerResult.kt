/*
 * Holds a call's value or its failure reason; because Failure is typed Nothing, it fits any
 * ServerResult.
 */
package eu.dorretix.surveillancelauncher

sealed interface ServerResult<out T> {
    data class Success<T>(val value: T) : ServerResult<T>
    data class Failure(val reason: ServerFailureReason) : ServerResult<Nothing>
}
