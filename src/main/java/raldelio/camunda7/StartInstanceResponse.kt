/*
 * Holds a kotlinx-serializable record with two required strings and an optional businessKey that
 * defaults to null.
 */
package raldelio.camunda7

import kotlinx.serialization.Serializable

@Serializable
data class StartInstanceResponse(
    val id: String,
    val definitionId: String,
    val businessKey: String? = null
)
