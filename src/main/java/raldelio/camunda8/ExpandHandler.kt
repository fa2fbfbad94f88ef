/*
 * Groups an id, a suspending expansion of one work item into a Flow of work items, and a map-based
 * work-item factory.
 */
package raldelio.camunda8

import kotlinx.coroutines.flow.Flow
import raldelio.core.WorkItemBase

class ExpandHandler(
    val id: String,
    val expand: suspend (WorkItemBase) -> Flow<WorkItemBase>,
    val factory: (MutableMap<String, Any?>) -> WorkItemBase,
)
