/*
 * Serializable request body pairing a process definition id with its variables as a JSON object.
 */
package raldelio.camunda8

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class CreateInstanceRequest(
    val processDefinitionId: String,
    val variables: JsonObject,
)
