/*
 * Serializable holder of a total item count, which defaults to zero when the field is absent.
 */
package raldelio.camunda8

import kotlinx.serialization.Serializable

@Serializable
data class PageInfo(val totalItems: Long = 0)
