package raldelio.camunda7

import raldelio.core.WorkItemBase

/**
 * Pairs an [id] with a [predicate] that selects matching [WorkItemBase]s and a
 * [factory] that builds one from a variable map.
 */
public class DecisionHandler(
    public val id: String,
    public val predicate: (WorkItemBase) -> Boolean,
    public val factory: (Map<String, Any?>) -> WorkItemBase,
)
