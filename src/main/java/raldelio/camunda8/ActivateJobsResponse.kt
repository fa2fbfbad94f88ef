package raldelio.camunda8

import kotlinx.serialization.Serializable

/**
 * The jobs that one activation handed out.
 */
@Serializable
data class ActivateJobsResponse(val jobs: List<ActivatedJob>)
