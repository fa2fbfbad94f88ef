/*
 * Serializable payload holding a worker id and CamundaValue variables, which default to an empty
 * map when omitted.
 */
package raldelio.camunda7

import kotlinx.serialization.Serializable

@Serializable
public data class CompleteRequest(
    val workerId: String,
    val variables: Map<String, CamundaValue> = emptyMap(),
)
