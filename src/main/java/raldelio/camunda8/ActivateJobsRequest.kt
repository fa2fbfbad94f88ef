package raldelio.camunda8

import kotlinx.serialization.Serializable

/**
 * Body of POST /v2/jobs/activation: up to maxJobsToActivate open jobs of one type.
 */
@Serializable
data class ActivateJobsRequest(
    val type: String,
    val worker: String,
    val timeout: Long,
    val maxJobsToActivate: Int,
)
