package raldelio.camunda7

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * A typed variable; with default Json settings a null type is left out of the encoded body.
 */
@Serializable
data class CamundaValue(val value: JsonElement, val type: String? = null)
