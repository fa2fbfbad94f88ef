/*
 * Groups an id, a work-item test, and a map-based work-item factory.
 */
package raldelio.camunda8

import raldelio.core.WorkItemBase

class DecisionHandler(
    val id: String,
    val predicate: (WorkItemBase) -> Boolean,
    val factory: (MutableMap<String, Any?>) -> WorkItemBase,
)
