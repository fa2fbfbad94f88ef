/*
 * Pairs a Task with a factory that builds a WorkItemBase from a mutable string-keyed map.
 */
package raldelio.camunda8

import raldelio.core.Task
import raldelio.core.WorkItemBase

class TaskHandler(
    val task: Task<WorkItemBase>,
    val factory: (MutableMap<String, Any?>) -> WorkItemBase
)
