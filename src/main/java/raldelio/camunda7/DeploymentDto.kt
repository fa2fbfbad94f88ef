/*
 * Serializable deployment record needing only an id; missing name or deploymentTime decode as
 * null.
 */
package raldelio.camunda7

import kotlinx.serialization.Serializable

@Serializable
internal data class DeploymentDto(
    val id: String,
    val name: String? = null,
    val deploymentTime: String? = null,
)
