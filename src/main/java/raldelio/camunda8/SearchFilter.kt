/*
 * Serializable search filter with a required process definition id and an optional state, which
 * defaults to null.
 */
package raldelio.camunda8

import kotlinx.serialization.Serializable

@Serializable
data class SearchFilter(
    val processDefinitionId: String,
    val state: String? = null
)
