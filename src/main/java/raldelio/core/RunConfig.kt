package raldelio.core

/**
 * What a run works on: one root instance is started for each of [items].
 */
class RunConfig(val items: List<WorkItemBase>)
