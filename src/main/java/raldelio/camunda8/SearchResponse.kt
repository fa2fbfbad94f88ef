/*
 * Serializable response that holds only page info; page is a new PageInfo() when it is not
 * supplied.
 */
package raldelio.camunda8

import kotlinx.serialization.Serializable

@Serializable
data class SearchResponse(
    val page: PageInfo = PageInfo()
)
