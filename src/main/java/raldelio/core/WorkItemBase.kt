package raldelio.core

/**
 * A work item whose fields are its process variables: a subclass reads and writes them by
 * delegation to [values].
 */
abstract class WorkItemBase(val values: MutableMap<String, Any?>)
