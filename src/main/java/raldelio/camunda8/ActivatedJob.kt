package raldelio.camunda8

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * A job handed out by an activation, with its instance's variables.
 */
@Serializable
data class ActivatedJob(
    val jobKey: String,
    val type: String,
    val retries: Int,
    val variables: JsonObject,
)
