package raldelio.core

/**
 * A workflow: [name] is its root process's id, [root] its top-level steps.
 */
class Workflow<W : WorkItemBase>(val name: String, val root: SubFlow<W>)
