/*
 * Serializable request pairing a worker id with a new lock duration.
 */
package raldelio.camunda7

import kotlinx.serialization.Serializable

@Serializable
internal data class ExtendLockRequest(
    val workerId: String,
    val newDuration: Long,
)
