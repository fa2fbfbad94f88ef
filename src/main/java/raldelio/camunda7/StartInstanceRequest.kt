/*
 * Serializable request of named CamundaValue variables plus an optional business key.
 */
package raldelio.camunda7

import kotlinx.serialization.Serializable

@Serializable
data class StartInstanceRequest(
    val variables: Map<String, CamundaValue>,
    val businessKey: String? = null,
)
