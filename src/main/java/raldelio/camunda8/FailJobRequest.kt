/*
 * Serializable request body giving a failed job's remaining retries, an optional error message and
 * a back-off delay.
 */
package raldelio.camunda8

import kotlinx.serialization.Serializable

@Serializable
data class FailJobRequest(
    val retries: Int,
    val errorMessage: String? = null,
    val retryBackOff: Long = 0,
)
