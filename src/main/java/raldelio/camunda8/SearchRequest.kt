/*
 * Serializable request body that wraps one SearchFilter in its filter property.
 */
package raldelio.camunda8

import kotlinx.serialization.Serializable

@Serializable
data class SearchRequest(
    val filter: SearchFilter
)
