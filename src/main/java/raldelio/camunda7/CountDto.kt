/*
 * Internal serializable holder for a single Long value stored under the key count.
 */
package raldelio.camunda7

import kotlinx.serialization.Serializable

@Serializable
internal data class CountDto(val count: Long)
