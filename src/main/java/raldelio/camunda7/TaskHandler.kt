/*
 * Pairs a Task with a factory that builds WorkItemBase objects from string-keyed maps.
 */
package raldelio.camunda7

import raldelio.core.Task
import raldelio.core.WorkItemBase

class TaskHandler(val task: Task<WorkItemBase>,
                  val factory: (Map<String, Any>) -> WorkItemBase)
