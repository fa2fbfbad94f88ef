package raldelio.camunda7

import kotlinx.coroutines.flow.Flow
import raldelio.core.WorkItemBase

/**
 * A registered expand handler identified by [id].
 *
 * [expand] turns a work item into a flow of sub-items, and [factory] builds a
 * work item from a map of values.
 */
class ExpandHandler(
    val id: String,
    val expand: suspend (WorkItemBase) -> Flow<WorkItemBase>,
    val factory: (Map<String, Any?>) -> WorkItemBase,
)
