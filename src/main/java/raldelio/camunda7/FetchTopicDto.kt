/*
 * Serializable record of a topic name, lock duration, optional variable names and deserialize
 * flag.
 */
package raldelio.camunda7

import kotlinx.serialization.Serializable

@Serializable
data class FetchTopicDto(
    val topicName: String,
    val lockDuration: Long,
    val variables: List<String>? = null,
    val deserializeValues: Boolean = false,
)
