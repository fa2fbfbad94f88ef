/*
 * Serializable request body wrapping one JSON object of variables for job completion.
 */
package raldelio.camunda8

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class CompleteJobRequest(val variables: JsonObject)
